/*
 * Buffers input of any length into whole blocks for a block engine: processBytes passes every
 * complete block to the engine and keeps the remainder in buffer, and finishInto flushes what is
 * left. Subclasses must set engine and buffer before init, which resets the buffer and then
 * initialises the engine.
 */
package com.pv.sdcdrm.crypto;

public class BlockBufferCipher {
    protected BlockCipher engine;
    protected boolean encrypting;
    protected byte[] buffer;

    protected int bufferedCount;

    protected BlockBufferCipher() {
    }

    public void init(boolean forEncryption, CipherParameters params) {
        encrypting = forEncryption;
        reset();
        engine.init(forEncryption, params);
    }

    public final int getBlockSize() {
        return engine.getBlockSize();
    }

    public int paddedLength(int len) {
        int total = bufferedCount + len;
        int rem = total % buffer.length;
        // Rounds up to whole blocks: with 5 bytes buffered, len 20 and a 16-byte buffer, total 25
        // leaves remainder 9, giving 32.
        return rem != 0 ? total - rem + buffer.length : total;
    }

    public int getOutputSize(int len) {
        int total = bufferedCount + len;
        // Rounds down to what processBytes will emit now: total 25 with 16-byte blocks gives 16.
        return total - total % buffer.length;
    }

    public final void reset() {
        // Zeroing matters because finishInto runs the whole buffer through the engine in place, so
        // the unused tail goes in as zeros.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        bufferedCount = 0;
    }

    public int finishInto(byte[] out, int outOff)
         {
        if (bufferedCount + outOff > out.length) {
            throw new ErrorCodeException(42);
        }

        int len;
        // A partial block is only accepted when padded is set, and then only the buffered count is
        // copied out; otherwise leftover bytes raise code 43.
        if (bufferedCount != 0 && padded) {
            engine.processBlock(buffer, 0, buffer, 0);
            len = bufferedCount;
            bufferedCount = 0;
            System.arraycopy(buffer, 0, out, outOff, len);
        } else if (bufferedCount == 0) {
            len = 0;
        } else {
            throw new ErrorCodeException(43);
        }

        reset();
        return len;
    }

    public int processBytes(byte[] in, int inOff, int len,
            byte[] out, int outOff)
    {
        if (len < 0) {
            throw new ErrorCodeException(40);
        }

        int blockSize = getBlockSize();
        int outLen = getOutputSize(len);

        int resultLen = 0;
        if (outLen > 0) {
            outLen += outOff;
            if (outLen > out.length) {
                throw new ErrorCodeException(41);
            }
        }


        int gapLen = buffer.length - bufferedCount;
        int inPtr;

        // Example with a 16-byte buffer, nothing buffered and len 40: the first 16 bytes fill the
        // buffer, the loop handles 16 more straight from in, and 8 are kept, returning 32.
        if (len > gapLen) {
        	System.arraycopy(in, inOff, buffer, bufferedCount, gapLen);

            resultLen += engine.processBlock(buffer, 0, out, outOff);

            bufferedCount = 0;
            len -= gapLen;
            inPtr = inOff + gapLen;

            // Strictly greater, so a final full block goes through the buffer path below; the loop
            // assumes blockSize equals buffer.length.
            while (len > buffer.length) {
                resultLen += engine.processBlock(in, inPtr, out, outOff + resultLen);

                len -= blockSize;
                inPtr += blockSize;
            }
        } else {
            inPtr = inOff;
        }

        System.arraycopy(in, inPtr, buffer, bufferedCount, len);
        bufferedCount+= len;

        if (bufferedCount == buffer.length) {
            resultLen += engine.processBlock(buffer, 0, out, outOff + resultLen);
            bufferedCount = 0;
        }

        return resultLen;
    }

    private boolean padded;


    private final static String labelPrimary = StringCipher.decode("49v");

    private final static String labelSecondary = StringCipher.decode("u9v");

}
