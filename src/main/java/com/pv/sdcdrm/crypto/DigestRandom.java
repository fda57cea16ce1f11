/*
 * A Random subclass whose output comes from a SHA-1 digest rather than from Random's own
 * generator. Seeds, including the clock at construction, are fed into the digest. nextBytes
 * finishes the digest into a 20-byte state and hands out bytes from it. Whenever the state runs
 * dry it rehashes the counter and state, and afterwards it feeds both back so the next call gives
 * new output. next and nextInt are built on nextBytes, so all values come from this one stream.
 */
package com.pv.sdcdrm.crypto;

import java.util.Random;

public final class DigestRandom extends Random {
    private long counter = 1;
    private Sha1Digest digest = new Sha1Digest();
    private byte[] state = new byte[20];
    private byte[] intBuffer = new byte[4];
    private byte[] longBuffer = new byte[8];

    public DigestRandom() {
        this(0L);
        setSeed(System.currentTimeMillis());
    }

    private DigestRandom(long seed) {
        super(0L);
    }

    private void updateDigest(byte[] b) {
        this.digest.update(b, 0, b.length);
    }

    /**
     * Writes the value low byte first into a shared buffer, so each call overwrites the array
     * returned by the previous call.
     */
    private byte[] longToBytes(long val) {
        for (int i = 0; i != 8; i++) {
            this.longBuffer[i] = (byte) ((int) val);
            val >>>= 8;
        }
        return this.longBuffer;
    }

    protected final int next(int bits) {
        byte[] bytes = new byte[(bits + 7) / 8];
        nextBytes(bytes);
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) + (bytes[i] & 255);
        }
        // Keeps only the low bits. For bits 31, four bytes are read and the mask is 0x7FFFFFFF;
        // for bits 32 the mask is -1.
        return (-1 >>> (32 - bits)) & result;
    }

    public final void nextBytes(byte[] buf) {
        this.digest.finish(this.state, 0);
        int idx = 0;
        for (int i = 0; i != buf.length; i++) {
            if (idx == this.state.length) {
                byte[] counterBuf = longToBytes(this.counter++);
                this.digest.update(counterBuf, 0, counterBuf.length);
                this.digest.update(this.state, 0, this.state.length);
                this.digest.finish(this.state, 0);
                idx = 0;
            }
            buf[i] = this.state[idx++];
        }
        // Mixes the counter and state back in, so the next call starts from a different digest.
        byte[] counterBuf = longToBytes(this.counter++);
        this.digest.update(counterBuf, 0, counterBuf.length);
        this.digest.update(this.state, 0, this.state.length);
    }

    public final int nextInt() {
        nextBytes(this.intBuffer);
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) + (this.intBuffer[i] & 255);
        }
        return result;
    }

    public final void setSeed(long seed) {
        // Zero is ignored, so the 0 that the private constructor hands to Random adds nothing to
        // the digest.
        if (seed != 0L) {
            updateDigest(longToBytes(seed));
        }
    }
}
