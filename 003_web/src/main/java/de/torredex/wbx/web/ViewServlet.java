/*
 * Wraps each file served by the default servlet in an HTML page that loads Bootstrap, Lightbox,
 * jQuery and a local stile.css. Under the /home context, a request is answered only when the
 * logged-in principal's name equals the first path segment after the context; in every other
 * context, all requests are served. The page is built by writing the header to the real stream,
 * capturing the default servlet's output in a wrapper, copying that output across and then writing
 * the footer.
 */
package de.torredex.wbx.web;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

/**
 * Bettet Inhalte in eine HTML-Seite mit Bootstrap und Lightbox ein.
 */
public class ViewServlet extends DefaultServlet {

    private static final Logger logger = Logger.getLogger(ViewServlet.class.getName());
    private static final String HOME_CTX = "/home";

    /**
     * Liest den Titel für die Seite aus dem Context.
     * @return
     */
    private String getTitle() {
        // The title comes from the JNDI environment entry webBoxViewTitle. If the entry is missing
        // or the lookup fails, the NamingException is logged and null is returned, so the page
        // gets no title element.
        String title = null;
        try {
            InitialContext ctx = new InitialContext();
            Context webx = (Context) ctx.lookup("java:comp/env");
            Object object = webx.lookup("webBoxViewTitle");
            if (object != null) {
                title = object.toString();
                logger.finer("WebBox View Titel: " + title);
            }
        } catch (NamingException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return title;
    }

    /**
     * Erzeugt die eigentliche Seite
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void seiteAusgeben(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The real stream is obtained before the default servlet runs, so the header, the file
        // content and the footer reach the client in that order.
        ServletOutputStream out = response.getOutputStream();
        printHeader(out, request);
        // die Datei ohne ihre Content-Length, die Seite ist länger als die Datei
        GenericResponseWrapper wrapper = new GenericResponseWrapper(response);
        super.doGet(request, wrapper);
        out.write(wrapper.getData());
        printFooter(out);
    }

    private void printHeader(ServletOutputStream out, HttpServletRequest request)
            throws IOException {
        out.print("<!DOCTYPE html><html><head>\r\n");
        out.print("<meta charset=\"UTF-8\">\r\n");
        out.print("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\r\n");
        out.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"/jslib/bootstrap/css/bootstrap.min.css\">\r\n");
        out.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"/jslib/lightbox/lightbox.css\">\r\n");
        out.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"stile.css\">\r\n");
        String title = getTitle();
        if (title != null) {
            // The title shows the configured text followed by the request URI, for example "Fotos
            // /home/anna/index.html".
            out.print("<title>");
            out.print(title);
            out.print(" ");
            out.print(request.getRequestURI());
            out.print("</title>\r\n");
        }
        out.print("</head><body class=\"p-3\">\r\n");
    }

    private void printFooter(ServletOutputStream out)
            throws IOException {
        out.print("<script src=\"/jslib/jquery/jquery.min.js\"></script>\r\n");
        out.print("<script src=\"/jslib/lightbox/lightbox.min.js\"></script>\r\n");
        out.print("</body></html>");
    }

    /**
     * erlaubt den Zugriff nur für angemeldete Nutzer.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String contextPath = request.getContextPath();
        if (HOME_CTX.equals(contextPath)) {
            String userName = getUserName(request);
            if (userName != null) {
                String urlUser = getUrlUser(request, userName);
                // Any mismatch, including an empty result from getUrlUser, ends the request
                // without writing anything to the response; only a fine-level message is logged.
                if (userName.equals(urlUser)) {
                    seiteAusgeben(request, response);
                } else {
                    logger.fine("Wrong user.");
                }
            } else {
                logger.fine("Missing login.");
            }
        } else {
            seiteAusgeben(request, response);
        }
    }

    /**
     * bestimmt den Namen des Benutzers aus der URL, immer relativ zum ContextRoot.
     *
     * @param request
     * @param userName
     * @return
     */
    protected String getUrlUser(HttpServletRequest request, String userName) {
        // The result stays empty when no whole segment matches, and doGet treats that as a
        // mismatch for any non-empty user name.
        String result = "";
        // der Pfad, wie ihn der Container auflöst: ohne Host und ohne Punkt-Segmente
        String requestUrlStr = request.getContextPath() + request.getServletPath()
                + (request.getPathInfo() != null ? request.getPathInfo() : "");
        String contextPath = request.getContextPath();
        if ((contextPath != null) && (requestUrlStr != null)) {
            if (userName != null) {
                // Example: with context /home, path /home/anna/x.md and user anna, start = 0 + 5 +
                // 1 = 6 and end = 10. The substring is "anna", and the character at 10 is "/", so
                // "anna" is returned.
                int start = requestUrlStr.indexOf(contextPath);
                start = start + contextPath.length();
                start++;// auf Slash verzichten bei der Auswertung
                int end = start + userName.length();
                try {
                    // A path shorter than end makes substring throw; the exception is logged and
                    // the result stays empty.
                    result = requestUrlStr.substring(start, end);
                    // der Name muss ein vollständiges Pfadsegment sein
                    if (end < requestUrlStr.length() && requestUrlStr.charAt(end) != '/') {
                        // For user ann on /home/anna/x.md, the substring is "ann", but the next
                        // character is "a", so this prefix match is rejected.
                        result = "";
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                }
            }
        }
        return result;
    }

    protected String getUserName(HttpServletRequest hr) {
        // get userName
        String userName = null;
        // A null principal, meaning no authenticated user, yields null, which doGet reports as a
        // missing login.
        Principal p = hr.getUserPrincipal();
        if (p != null) {
            userName = p.getName();
        }
        return userName;
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
