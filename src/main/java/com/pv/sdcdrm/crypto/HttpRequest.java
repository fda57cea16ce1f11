/*
 * Adapts a java.net HttpURLConnection to the Connection interface. The constructor opens the
 * connection and, for output requests, prepares it for a body; most methods forward to the
 * connection, and close disconnects it.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Connection implemented over an HttpURLConnection.
 */

public final class HttpRequest implements Connection {

  private HttpURLConnection connection;
  private static final String requestMethod = StringCipher.decode("au J");

  /**
   * Any nonzero hasOutput switches to the decoded request method with input and output enabled;
   * zero keeps the connection's default method.
   */
  public HttpRequest(String uri, int hasOutput) throws IOException {
    connection = (HttpURLConnection) (new URL(uri)).openConnection();
    if (hasOutput != 0) {
      // This runs before anything connects, because HttpURLConnection refuses a method change once
      // connected.
      connection.setRequestMethod(requestMethod);
      connection.setDoInput(true);
      connection.setDoOutput(true);
    }
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#getResponseCode()
   */
  @Override
  public final int getResponseCode() throws IOException {
    return connection.getResponseCode();
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#getContentType()
   */
  @Override
  public final String getContentType() throws IOException {
    return connection.getContentType();
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#getContentEncoding()
   */
  @Override
  public final String getContentEncoding() {
    // Returns null unless the response declares a positive Content-Length and offers an error
    // stream; then the whole error body is decoded with the reported encoding, or the platform
    // default when none is reported.
    String errorBody = null;

    String contentEncoding = connection.getContentEncoding();
    if (connection.getContentLength() > 0) {
      InputStream es = null;
      try {
        es = connection.getErrorStream();

        if (es != null) {
          final byte[] responseBytes = StreamUtil.readFully(es, -1);
          if (contentEncoding != null) {
            // An unknown encoding name throws here, and the catch below swallows it, so the method
            // returns null.
            errorBody = new String(responseBytes, contentEncoding);
          } else {
            errorBody = new String(responseBytes);
          }
        }
      } catch (Throwable ex) {
      } finally {
        // The error stream is closed on every path once opened, including after a failed read.
        if (es != null) {
          try {
            es.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
    return errorBody;
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#openInputStream()
   */
  @Override
  public final InputStream openInputStream() throws IOException {
    return connection.getInputStream();
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#openOutputStream()
   */
  @Override
  public final OutputStream openOutputStream() throws IOException {
    return connection.getOutputStream();
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#getLocation()
   */
  @Override
  public final String getLocation() {
    return connection.getContentEncoding();
  }

  /**
   * @see com.pv.sdcdrm.crypto.Connection#close()
   */
  @Override
  public final void close() {
    connection.disconnect();
    // frees socket etc.
  }
}
