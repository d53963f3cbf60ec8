/*
 * Serves files through the container's default servlet, but first creates scaled copies of images
 * on demand. For a .jpg, .jpeg or .png URI that carries a size marker, the marker is removed to
 * find the original image. If the scaled file is absent, Thumbnailator writes it into the webapp's
 * real directory, and the default handling then serves it.
 */
package de.torredex.wbx.web;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.catalina.servlets.DefaultServlet;

public class TNServlet extends DefaultServlet {

    private static final Logger logger = Logger.getLogger(TNServlet.class.getName());

    public static final String TN = "_tn";
    public static final String KL = "_kl";
    public static final String SM = "_sm";
    public static final String MT = "_mt";
    public static final String GR = "_gr";

    public static final String JPG = ".jpg";
    public static final String JPEG = ".jpeg";
    public static final String PNG = ".png";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String uriStr = request.getRequestURI();
        // This is the path below the context root, still URL-encoded; for example,
        // /ctx/bilder/foto_tn.jpg gives /bilder/foto_tn.jpg.
        String relname = uriStr.substring(request.getContextPath().length());

        if (uriStr.endsWith(JPG) || uriStr.endsWith(JPEG) || uriStr.endsWith(PNG)) {
            File dir = new File(request.getSession().getServletContext().getRealPath("/"));

            File tnfile = new File(dir, URLDecoder.decode(relname, "utf-8"));
            // Only the first marker found in this order applies, so a name that contains both _tn
            // and _gr gets the 120-pixel size.
            if (uriStr.contains(TN)) {
                bildErzeugen(dir, relname, TN, 120, tnfile);
            } else if (uriStr.contains(KL)) {
                bildErzeugen(dir, relname, KL, 240, tnfile);
            } else if (uriStr.contains(SM)) {
                bildErzeugen(dir, relname, SM, 500, tnfile);
            } else if (uriStr.contains(MT)) {
                bildErzeugen(dir, relname, MT, 700, tnfile);
            } else if (uriStr.contains(GR)) {
                bildErzeugen(dir, relname, GR, 1200, tnfile);
            }
        }

        super.doGet(request, response);
    }

    private void bildErzeugen(File dir, String relname, String indicator, int gr, File tnfile)
            throws UnsupportedEncodingException, IOException {
        // the thumbnail has been requested. make sure it exists
        // check for full version of file in relative folder within context subdirectory
        relname = relname.replace(indicator, "");
        // Every occurrence of the marker is removed, so /bilder/foto_tn.jpg uses /bilder/foto.jpg
        // as its source.
        File imgfile = new File(dir, URLDecoder.decode(relname, "utf-8"));
        if (liegtInnerhalb(dir, imgfile) && liegtInnerhalb(dir, tnfile) && imgfile.exists()) {
            // thumb file doesn't exist, so go ahead and make it
            if (!tnfile.exists()) {
                // The image is fitted into a gr by gr box and keeps its proportions; for example,
                // 1200x800 at size 120 gives 120x80, saved at quality 0.7.
                Thumbnails.of(imgfile)
                        .size(gr, gr)
                        .keepAspectRatio(true)
                        .outputQuality(0.7)
                        .toFile(tnfile);
            }
        }
    }

    /**
     * Canonical paths resolve . and .. segments, and the method accepts the directory itself or
     * anything under it. Appending the separator keeps /web from matching /webfoo.
     */
    private boolean liegtInnerhalb(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
