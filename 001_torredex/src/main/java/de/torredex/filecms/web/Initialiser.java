/*
 * Decides at web-app start which folder holds the file-cms data, and seeds that folder on first
 * use. contextInitialized first resolves the folder and stores its path as a String under the
 * context attribute filebase. It takes the system property wbx.data when that is set and not
 * blank, and otherwise climbs up from the deployed app folder. It then copies the www, home and
 * dav templates from META-INF/daten into that folder, unless a www subfolder already exists.
 * contextDestroyed removes the attribute again.
 */
package de.torredex.filecms.web;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;

/**
 * Web Context-Listener, der gestartet wird, wenn file-cms als Web
 * Service gestartet wird.
 * 
 */
public class Initialiser implements ServletContextListener {
    private final static Logger logger =
            Logger.getLogger(Initialiser.class.getName());
    /**
     * Context attribute key for the data folder path; UploadServlet reads it through this
     * constant.
     */
    public final static String FILE_BASE = "filebase";
    public final static String DATENABLAGE = "datenAblage";
    
    public final static String WBX_FILE_BASE = "wbxFileBase";
    public final static String WBX_DATA_DIR = "wbx.data";
    /**
     * Context init parameters: the number of parent levels to climb from the app folder, and the
     * subfolder to use there.
     */
    public final static String WBX_DEPTH = "tiefe";
    public final static String WBX_DATA_FOLDER = "datenOrdner";
    
    /**
     * The property value is stored untrimmed; trim only decides whether it counts as blank.
     */
    protected void ablageErmitteln(ServletContext ctx) {
        String dir = System.getProperty(WBX_DATA_DIR);
        try {
            if (dir != null) {
                if (dir.trim().length() > 0) {
                    ctx.setAttribute(FILE_BASE, dir);
                    logger.log(Level.INFO, "Daten-Ordner aus "+WBX_DATA_DIR+": {0}", dir);
                } else {
                    ctx.setAttribute(FILE_BASE, getDefaultDataDir(ctx).getAbsolutePath());
                }
            } else {
                ctx.setAttribute(FILE_BASE, getDefaultDataDir(ctx).getAbsolutePath());
            }
        } catch (Exception ex) {
            ctx.setAttribute(FILE_BASE, getDefaultDataDir(ctx).getAbsolutePath());
        }
    }

    private File getDefaultDataDir(ServletContext ctx) {

        String tiefe = ctx.getInitParameter(WBX_DEPTH);
        String ordnerName = ctx.getInitParameter(WBX_DATA_FOLDER);
        return getDataDir(ctx, Integer.parseInt(tiefe), ordnerName);
    }

    /**
     * Example: real path /srv/tomcat/webapps/cms, tiefe 2 and pfad daten climb to /srv/tomcat and
     * return /srv/tomcat/daten.
     */
    private File getDataDir(ServletContext ctx, int tiefe, String pfad) {
        File appsOrdner = new File(ctx.getRealPath("/"));
        logger.log(Level.INFO, "Apps-Ordner: {0}", appsOrdner.getAbsolutePath());
        File wbx = new File(appsOrdner, "");
        for (int i = 0; i < tiefe; i++) {
            wbx = wbx.getParentFile();
        }
        logger.log(Level.INFO, "Wbx-Ordner: {0}", wbx.getAbsolutePath());
        File daten = new File(wbx, pfad);
        logger.log(Level.INFO, "Daten-Ordner: {0}", daten.getAbsolutePath());
        return daten;
    }
    
    /**
     * An existing www subfolder marks seeding as done; without a String attribute nothing happens.
     */
    protected void ablageInitialisieren(ServletContext ctx) {
        Object o = ctx.getAttribute(FILE_BASE);
        if (o instanceof String) {
            String targetDirName = (String)o;
            File dataDir = new File(targetDirName, "www");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
                // die Ordner www, home und dav aus META-INF/daten der Anwendung
                // in die Datenablage kopieren
                String srcPath = ctx.getRealPath("/");
                File srcDir = new File(srcPath, "/META-INF/daten/www");
                dataDir = new File(targetDirName);
                try {
                    // Each source folder is copied as a child of the base folder, so the www
                    // template merges into the www folder made above.
                    FileUtils.copyDirectoryToDirectory(srcDir, dataDir);
                    srcDir = new File(srcPath, "/META-INF/daten/home");
                    FileUtils.copyDirectoryToDirectory(srcDir, dataDir);
                    srcDir = new File(srcPath, "/META-INF/daten/dav");
                    FileUtils.copyDirectoryToDirectory(srcDir, dataDir);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    // ohne www kopiert der nächste Start die Ordner erneut
                    FileUtils.deleteQuietly(new File(targetDirName, "www"));
                }
            }
        }
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        // ablageInitialisieren reads the attribute that this call sets, so the order must stay.
        ablageErmitteln(ctx);
        ablageInitialisieren(ctx);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        ctx.removeAttribute(FILE_BASE);
    }
}
