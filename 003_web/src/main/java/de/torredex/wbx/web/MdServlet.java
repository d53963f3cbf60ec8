package de.torredex.wbx.web;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

/**
 * macht aus Markdown Dateien HTML
 */
public class MdServlet extends DefaultServlet {

  private static final Logger logger = Logger.getLogger(MdServlet.class.getName());
  private static final String HOME_CTX = "/home";
  
  private String getTitle() {
    return null;
  }
  
  /**
   * Erzeugt die eigentliche Seite
   *
   * @param request
   * @param response
   * @throws IOException
   */
  private void seiteAusgeben(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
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
    out.print("<!DOCTYPE html>\r\n");
    out.print("<html><head>\r\n");
    out.print("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\r\n");
    out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n");
    out.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"/jslib/sd/strapdown.css\">\r\n");
    String title = getTitle();
    if (title != null) {
      out.print("<title>");
      out.print(title);
      out.print(" ");
      out.print(request.getRequestURI());
      out.print("</title>\r\n");
    }
    out.print("</head><body>\r\n");
    out.print("<xmp theme=\"united\" style=\"display:none;\">\r\n");
  }

  private void printFooter(ServletOutputStream out)
          throws IOException {
    out.print("\r\n</xmp>\r\n");
    out.print("<script src=\"/jslib/sd/strapdown.js\"></script>\r\n");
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
    String result = "";
    // der Pfad, wie ihn der Container auflöst: ohne Host und ohne Punkt-Segmente
    String requestUrlStr = request.getContextPath() + request.getServletPath()
        + (request.getPathInfo() != null ? request.getPathInfo() : "");
    String contextPath = request.getContextPath();
    if ((contextPath != null) && (requestUrlStr != null)) {
      if (userName != null) {
        int start = requestUrlStr.indexOf(contextPath);
        start = start + contextPath.length();
        start++;// auf Slash verzichten bei der Auswertung
        int end = start + userName.length();
        try {
          result = requestUrlStr.substring(start, end);
          // der Name muss ein vollständiges Pfadsegment sein
          if (end < requestUrlStr.length() && requestUrlStr.charAt(end) != '/') {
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
    Principal p = hr.getUserPrincipal();
    if (p != null) {
      userName = p.getName();
    }
    return userName;
  }

  @Override
  public String getServletInfo() {
    return "MarkdownWrapper Servlet";
  }
}
