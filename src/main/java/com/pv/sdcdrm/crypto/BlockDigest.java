/*
 * Base for digests that take input in 4-byte words. update and finish buffer partial words and
 * pass each full word to processBlock, while totalLength counts every byte. finish pads to a word
 * boundary, gives the bit length to processLength and then calls finishBlock.
 */
package com.pv.sdcdrm.crypto;

public abstract class BlockDigest {

    private long totalLength;
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;

    protected BlockDigest() {
    }

    private void processByte(byte input) {
        buffer[bufferPos++] = input;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        totalLength++;
    }

    public final void finish() {
        // The length is read before padding, so the 0x80 and zero bytes are not counted; 5 bytes
        // of input gives 40.
        long bitLength = totalLength << 3;
        processByte((byte) 0x80);
        while (bufferPos != 0) {
            processByte((byte) 0);
        }
        processLength(bitLength);
        finishBlock();
    }

    protected abstract void processLength(long length);

    protected abstract void processBlock(byte[] buf, int offset);

    public final void update(byte[] input, int offset, int length) {
        int idx = offset;
        int len = length;
        while (bufferPos != 0 && len > 0) {
            processByte(input[idx]);
            idx++;
            len--;
        }
        // The test is strictly greater, so a last full word still goes through processByte. For
        // example, 9 bytes into an empty buffer give two direct words and one buffered byte.
        while (len > buffer.length) {
            processBlock(input, idx);
            idx += buffer.length;
            len -= buffer.length;
            totalLength += buffer.length;
        }
        while (len > 0) {
            processByte(input[idx]);
            idx++;
            len--;
        }
    }

    public void reset() {
        totalLength = 0;
        bufferPos = 0;
        int i = 0;
        while (i < buffer.length) {
            buffer[i] = 0;
            i++;
        }
    }

    protected abstract void finishBlock();
}
