/*
 * Presents an array of streams as one stream, reading each to its end before moving to the next;
 * closing it closes every member once.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;

public final class ConcatenatedInputStream extends InputStream {
    
    public ConcatenatedInputStream(InputStream[] streams) {
        this.streams = streams;
    }

    @Override
    public final void close() throws IOException {
        if (!closed) {
            closed = true;
            for (int i = 0; i < streams.length; i++) {
                streams[i].close();
            }
        }
    }

    @Override
    public final int read() throws IOException {
        int readlen = this.read(singleByte);
        // Masks to 0..255 so byte values above 127 are not taken for end of stream.
        return readlen > 0 ? singleByte[0] & 255 : readlen;
    }

    @Override
    public final int read(byte[] readArr) throws IOException {
        return read(readArr, 0, readArr.length);
    }

    @Override
    public final int read(byte[] readArr, int off, int lgth) throws IOException {
        if (closed || index == streams.length) {
            return -1;
        }
        int readlen = streams[index].read(readArr, off, lgth);
        // A negative count ends the current member; the recursive call reads from the next one,
        // one call level per exhausted member.
        if (readlen < 0) {
            index++;
            readlen = this.read(readArr, off, lgth);
        }
        return readlen;
    }

    @Override
    public final long skip(long bytes) throws IOException {
        if (DelegatingInputStream.isSkipDelegating()) {
            return DelegatingInputStream.skipBytes(this, bytes);
        }
        // Zero or negative counts, and a closed or exhausted stream, skip nothing.
        if (closed || index == streams.length || bytes <= 0)
            return 0;
        long skippedBytes = streams[index].skip(bytes);
        // A member that skips nothing is treated as finished and the request moves on to the next
        // member.
        if (skippedBytes <= 0) {
            index++;
            skippedBytes = this.skip(bytes);
        }
        return skippedBytes;
    }

    private byte[] singleByte = new byte[1];
    private InputStream[] streams = null;
    private int index = 0;
    private boolean closed = false;
    
    static {
        StringCipher.decode("7mxHb bPMB1 bB3h");
        StringCipher.decode("6?KWW?6");
        StringCipher.decode("VBZB.Kj");
    }
}
