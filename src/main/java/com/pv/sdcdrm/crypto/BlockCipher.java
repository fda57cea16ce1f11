package com.pv.sdcdrm.crypto;

/**
 * Base interface that a Block Cipher family should implement.
 */
public interface BlockCipher {
    /**
     * initialise the cipher.
     */
    public void init(boolean forEncryption, CipherParameters params);

    /**
     * Process a block.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    /**
     * Return the block size for this cipher (in bytes).
     */
    public int getBlockSize();
}
