/*
 * Contract for asymmetric block ciphers: set up with init, after which processBlock returns each
 * result as a new array.
 */
package com.pv.sdcdrm.crypto;

public interface AsymmetricBlockCipher
{
    public abstract int getOutputSize();

    public abstract int getBlockSize();

    public abstract void init(boolean encrypt, CipherParameters parameters);

    public abstract byte[] processBlock(byte in[], int inOff, int len);
}
