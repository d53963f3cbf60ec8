package de.torredex.wbx.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Behaelt alles, was die Kette schreibt, und gibt es mit getData() heraus.
 * Die Content-Length der Kette geht nicht an die Antwort weiter.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {

  private final ByteArrayOutputStream daten = new ByteArrayOutputStream();
  private PrintWriter writer;

  private final ServletOutputStream stream = new ServletOutputStream() {
    @Override
    public void write(int b) {
      daten.write(b);
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setWriteListener(WriteListener listener) {
    }
  };

  public GenericResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  @Override
  public ServletOutputStream getOutputStream() {
    return stream;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (writer == null) {
      writer = new PrintWriter(new OutputStreamWriter(stream, getCharacterEncoding()));
    }
    return writer;
  }

  @Override
  public void setContentLength(int len) {
  }

  @Override
  public void setContentLengthLong(long len) {
  }

  public byte[] getData() {
    if (writer != null) {
      writer.flush();
    }
    return daten.toByteArray();
  }
}
