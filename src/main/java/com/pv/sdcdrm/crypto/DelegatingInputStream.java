/*
 * Forwards InputStream calls to a wrapped stream and tracks closure, so reads after close return
 * -1 and the wrapped stream is closed only once. read() and read(byte[]) both route through
 * read(byte[], int, int), which subclasses can override. The static skipDelegating switch is
 * shared by all instances and decides how skip works: either it reads through this stream's own
 * read path, or it hands the request to the wrapped stream.
 */
package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;

public abstract class DelegatingInputStream extends InputStream
{
    static
    {
        skipErrorMessage = StringCipher.decode("WhKx6MPPjP");
    }

    private static final String skipErrorMessage;
    private static boolean skipDelegating;
    private boolean closed;
    private byte[] singleByte;
    private InputStream wrapped;

    protected DelegatingInputStream(InputStream in)
    {
        singleByte = new byte[1];
        wrapped = in;
    }

    /**
     * Consumes bytes by reading chunks of up to 512 and returns how many were read, which is fewer
     * than skipSize if the stream ends early; skipping 1300 bytes reads 512, 512, then 276.
     */
    public static long skipBytes(InputStream input, long skipSize)
        throws IOException
    {
        long sum = 0L;
        byte[] buffer = new byte[512];
        int count;
        for(; sum < skipSize; sum += count)
        {
            long maxStep = Math.min(buffer.length, skipSize - sum);
            count = input.read(buffer, 0, (int)maxStep);
            if(count < 0)
                break;
        }
        return sum;
    }

    public static void setSkipDelegating(boolean doDelegate)
    {
        skipDelegating = doDelegate;
    }

    public static boolean isSkipDelegating()
    {
        return skipDelegating;
    }

    /**
     * Unlike skipBytes, this fails with an IOException as soon as one skip call makes no progress,
     * instead of returning a short count.
     */
    public static void skipFully(InputStream inputStream, long skipSize)
        throws IOException
    {
        long skipped;
        for(; skipSize > 0L; skipSize -= skipped)
        {
            skipped = inputStream.skip(skipSize);
            if(skipped <= 0L)
                throw new IOException(skipErrorMessage);
        }
    }

    @Override
    public int available()
        throws IOException
    {
        return wrapped.available();
    }

    @Override
    public void close()
        throws IOException
    {
        if(!closed)
        {
            closed = true;
            wrapped.close();
        }
    }

    @Override
    public void mark(int readLimit)
    {
        wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported()
    {
        return wrapped.markSupported();
    }

    @Override
    public int read()
        throws IOException
    {
        int readCount;
        // Reuses the one-byte buffer. A -1 or a zero count is returned as is; otherwise the byte
        // is masked to 0..255, so 0xFF gives 255 rather than -1.
        readCount = read(singleByte, 0, 1);
        return readCount <= 0 ? readCount : 255 & singleByte[0];
    }

    @Override
    public int read(byte buffer[])
        throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte b[], int off, int len)
        throws IOException
    {
        int readCount;
        if(closed)
            readCount = -1;
        else
            readCount = wrapped.read(b, off, len);
        return readCount;
    }

    @Override
    public void reset()
        throws IOException
    {
        wrapped.reset();
    }

    @Override
    public long skip(long count)
        throws IOException
    {
        // When delegating, skipped bytes pass through this stream's read, so a subclass that
        // transforms data also sees them. A closed stream or a zero count skips nothing.
        if(!closed && count != 0L)
            if(skipDelegating)
                return skipBytes(this, count);
            else
                return wrapped.skip(count);
        else
            return 0L;
    }

}
