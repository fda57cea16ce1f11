/*
 * An input stream wrapper that ends the stream after a set number of bytes. It also has a static
 * helper that reads exactly a given count or fails.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends DelegatingInputStream {

    static {
        StringCipher.decode("6?dKW?6");
        StringCipher.decode("VBZB.Kj");
        StringCipher.decode("pK1KbMk7mxHb bPMB161BQcMBk:6");
    }

    private static final String READ_ERROR_PREFIX = StringCipher.decode("PMBk6MPPjP6");
    private int remaining;

    public LimitedInputStream(InputStream stream, int limit) {
        super(stream);
        remaining = limit;
    }

    /**
     * Reads until the buffer is full or read returns -1; zero-byte reads just loop again. For
     * example, size 10 with reads of 6 and then -1 throws an IOException naming 10.
     */
    public static byte[] readFully(int size, InputStream input) throws IOException {
        byte[] buffer = new byte[size];
        int total = 0;
        int count = 0;

        while (count != -1 && total < buffer.length) {
            count = input.read(buffer, total, buffer.length - total);
            if (count > 0) {
                total += count;
            }
        }

        if (total != buffer.length) {
            throw new IOException(READ_ERROR_PREFIX + size);
        }

        return buffer;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        // Once the limit is used up, -1 is returned without calling the wrapped stream.
        if (remaining == 0) {
            count = -1;
        } else {
            // The read is capped at the remaining count, so a 100-byte request with 30 left asks
            // for only 30.
            int bytesToRead = Math.min(remaining, length);
            count = super.read(buffer, offset, bytesToRead);
            if (count > 0) {
                remaining -= count;
            }
        }
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // The skip is capped by remaining the same way; the int cast holds because skipped is at
        // most remaining.
        long skipped = super.skip(Math.min(remaining, n));
        if (skipped > 0) {
            remaining = (int) (remaining - skipped);
        }
        return skipped;
    }
}
