/*
 * Declares a connection that reports its response code, content type, content encoding and
 * location, opens input and output streams, and can be closed; every call may throw IOException.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

    public int getResponseCode() throws IOException;

    public String getContentType() throws IOException;

    public String getContentEncoding() throws IOException;

    public InputStream openInputStream() throws IOException;

    public void close() throws IOException;

    public OutputStream openOutputStream() throws IOException;

    public String getLocation() throws IOException;

}//Connection
