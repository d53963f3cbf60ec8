/*
 * Intercepts requests whose servlet path ends in .md, in any letter case. The rest of the chain
 * writes the raw Markdown into a response wrapper, and CommonMark converts that text to HTML,
 * which is written to the real response stream. All other requests pass straight through.
 */
package de.torredex.wbx.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownFilter implements Filter {

  private static final Logger logger = Logger.getLogger(MarkdownFilter.class.getName());

  private static final String EXT_MD = ".md";

  public FilterConfig filterConfig;

  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException,
          ServletException {
    response.setCharacterEncoding("UTF-8");
    HttpServletRequest hr = (HttpServletRequest) request;
    String servletPath = hr.getServletPath();
    if (servletPath.toLowerCase().endsWith(EXT_MD)) {
      // The real stream is taken before the wrapper exists, so the converted HTML reaches the
      // client while the downstream output stays in the wrapper.
      OutputStream out = response.getOutputStream();

      GenericResponseWrapper wrapper = new GenericResponseWrapper((HttpServletResponse) response);
      wrapper.setCharacterEncoding("UTF-8");
      chain.doFilter(request, wrapper);
      
      String txt = new String(wrapper.getData(), "UTF-8");

      // A new parser and renderer are built for each request; for example, the text "# Hi" becomes
      // "<h1>Hi</h1>".
      String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(txt));
      out.write(html.getBytes());
      out.close();
    } else {
      chain.doFilter(request, response);
    }
  }

  public void init(final FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
  }

  public void destroy() {
    //nothing to do here
  }
}
