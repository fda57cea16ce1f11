/*
 * Reads a stream to its end in 4096-byte chunks and returns every byte read as one array; the
 * stream is left open.
 */
package com.pv.sdcdrm.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    public static byte[] readFully(InputStream stream, int readLimit)
            throws IOException {
        ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
        byte[] buftmp = new byte[4096];
	int read = 0;
        while ((read = stream.read(buftmp)) != -1) {
            readBuffer.write(buftmp, 0, read);
        }
	readBuffer.flush();
        return readBuffer.toByteArray();
    }

    private static final String streamTag = StringCipher.decode("0mMQxM3bMk6ou9!");
}
