/*
 * Accepts a multipart file upload and writes the file into a folder of the logged-in user.
 * processRequest, reached from both GET and POST, parses all parts. It keeps the form field pfad
 * as the target path and a file part as the content. getTargetDir then maps that path onto www or
 * home below the folder stored in the context attribute filebase. Canonical-path checks keep both
 * the target folder and the written file inside their parent folders. A missing target or file
 * answers 400, an exception answers 500, and a request that is not multipart gets no explicit
 * answer.
 */
package de.torredex.filecms.web;

import de.torredex.filecms.data.FileRef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;

/**
 * Servlet zum Hochladen von Dateien.
 * 
 */
public class UploadServlet extends HttpServlet {
    public static final String DESC = "file-cms uploader";
    private final static Logger logger =
            Logger.getLogger(UploadServlet.class.getName());

    protected void processRequest(HttpServletRequest request,
                                  HttpServletResponse response)
       throws ServletException, IOException
   {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            try {
                ServletContext servletContext =
                        getServletConfig().getServletContext();
                // Container-provided temporary folder where larger parts are spooled while the
                // request is parsed.
                File repository = (File) servletContext
                      .getAttribute(ServletContext.TEMPDIR);
                DiskFileItemFactory factory =
                        newDiskFileItemFactory(servletContext, repository);
                ServletFileUpload upload =
                        new ServletFileUpload(factory);
                List<FileItem> items = upload.parseRequest(request);
                Iterator<FileItem> iter = items.iterator();
                FileItem fileItem = null;
                String targetDirStr = null;
                // If several file parts or several pfad fields arrive, the last one of each wins.
                while (iter.hasNext()) {
                    FileItem item = iter.next();
                    if (item.isFormField()) {
                        targetDirStr = processFormField(item, targetDirStr);
                    } else {
                        fileItem = item;
                    }
                }
                // targetDir is null when no pfad field came or when the path left the user's
                // folder; either case leads to the 400 answer.
                File targetDir = getTargetDir(request, targetDirStr);
                if (targetDir != null && fileItem != null) {
                    logger.log(Level.FINER, "targetDir before upload: " +
                               targetDir.getAbsolutePath());
                    processUploadedFile(targetDir, fileItem, true);
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    
    /**
     * Maps the prefix Oeffentlich to www/<user> and Persoenlich to home/<user>, keeping the rest
     * of the path. Example: user user1 and Oeffentlich/bilder give <base>/www/user1/bilder.
     * Oeffentlich/../../home/x resolves outside <base>/www/user1 and yields null.
     */
    private File getTargetDir(HttpServletRequest request, String relPath) {
        File targetDir = null;
        if (relPath != null) {
            logger.finer(relPath);
            String targetPath = null;
            String userPath = null;
            if (relPath.startsWith("Oeffentlich")) {                
                // Without a user principal, getUserName returns null and the concatenation writes
                // the text null into the path.
                userPath = "www/"+ getUserName(request);
                targetPath = userPath +
                            relPath.substring("Oeffentlich".length());
            } else if (relPath.startsWith("Persoenlich")) {
                userPath = "home/"+ getUserName(request);
                targetPath = userPath +
                            relPath.substring("Persoenlich".length());
            }
            logger.finer(targetPath);
            String basePath = getBase().getAbsolutePath();
            targetDir = new File(basePath, targetPath);
            if (userPath != null && !isInside(new File(basePath, userPath), targetDir)) {
                logger.log(Level.WARNING, "Zielordner ausserhalb der Ablage: " + relPath);
                targetDir = null;
            }
        }
        return targetDir;
    }

    /**
     * Comparing against basePath plus the separator stops a sibling such as /base/user10 from
     * passing for /base/user1. Canonical paths resolve .. segments and symbolic links first, and
     * an IOException counts as outside.
     */
    private boolean isInside(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException ex) {
            logger.log(Level.WARNING, null, ex);
            return false;
        }
    }
    
    private String getUserName(HttpServletRequest request) {
        String userName = null;
        Principal p = request.getUserPrincipal();
        if (p != null) {
            userName = p.getName();
        }
        return userName;
    }
        
    /**
     * Returns null when the filebase attribute is absent or not a String; only its absolute path
     * is used here.
     */
    private FileRef getBase() {
        FileRef base = null;
        Object o = getServletContext().getAttribute(Initialiser.FILE_BASE);
        if (o instanceof String) {
            String baseStr = (String)o;
            logger.fine(baseStr);
            File file = new File(baseStr);
            base = new FileRef(file.getAbsolutePath(), file.isDirectory());
        }
        return base;
    }
    
    /**
     * The file name comes from the client and may contain subfolders or .. segments. The canonical
     * check rejects names that leave targetDir or resolve to targetDir itself; such a name throws
     * and ends as a 500 answer.
     */
    private void processUploadedFile(File targetDir, FileItem item,
                                     boolean writeToFile)
       throws Exception
   {
        if (!item.isFormField()) {
            String fileName = item.getName();
            if (writeToFile) {
                File uploadedFile = new File(targetDir, fileName);
                if (!isInside(targetDir, uploadedFile) ||
                        uploadedFile.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
                    throw new IOException("Dateiname ausserhalb des Zielordners: " + fileName);
                }
                // Creates intermediate folders for names such as a/b.txt.
                uploadedFile.getParentFile().mkdirs();
                logger.log(Level.FINER, "writeToFile "+uploadedFile.getAbsolutePath());
                item.write(uploadedFile);
            } else {
                // In this branch the content is discarded: the stream is opened and closed without
                // reading. processRequest always passes true.
                InputStream uploadedStream = item.getInputStream();
                uploadedStream.close();
            }
        }
    }
    
    /**
     * Returns the incoming value unchanged for every field other than pfad, so an earlier value
     * survives unrelated fields.
     */
    private String processFormField(FileItem item, String targetDirStr) {
        if (item.isFormField()) {
            String name = item.getFieldName();
            String value = item.getString();
            logger.log(Level.FINER, "field name: "+name+", value: "+value);
            if (name.equals("pfad")) {
                targetDirStr = value;
            }
        }
        return targetDirStr;
    }
    
    /**
     * Parts up to DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD stay in memory, and larger ones go to
     * repository. The tracker from FileCleanerCleanup deletes those temporary files once their
     * items are garbage-collected.
     */
    public static DiskFileItemFactory newDiskFileItemFactory(ServletContext context, File repository) {
        FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(context);
        DiskFileItemFactory factory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, repository);
        factory.setFileCleaningTracker(fileCleaningTracker);
        // Formularfelder in UTF-8 lesen, wie das Formular sie sendet
        factory.setDefaultCharset("UTF-8");
        return factory;
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    @Override
    public String getServletInfo() {
        return DESC;
    }
}
