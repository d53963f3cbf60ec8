/*
 * Alternative start-up listener that stores user.home plus /file-cms under the context attribute
 * filebase and removes it on shutdown; unlike Initialiser, it neither creates nor seeds that
 * folder.
 */
package de.torredex.filecms.web;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Web Context-Listener, der gestartet wird, wenn file-cms als Web
 * Service gestartet wird.
 * 
 * Er setzt das Datenverzeichnis auf ~/file-cms.
 */
public class InitialiserHome implements ServletContextListener {
    /**
     * This is the same key text as Initialiser.FILE_BASE, so UploadServlet, which reads
     * Initialiser's constant, sees this value.
     */
    public final static String FILE_BASE = "filebase";
    private final static Logger logger =
            Logger.getLogger(Initialiser.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("user.home"));
        sb.append("/file-cms");
        System.out.println("  FILE_BASE: " + sb.toString());
        ctx.setAttribute(FILE_BASE, sb.toString());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        ctx.removeAttribute(FILE_BASE);
    }
}
