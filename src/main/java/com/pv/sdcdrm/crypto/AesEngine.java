/*
 * Adapts Bouncy Castle's AES to the project BlockCipher. init rewraps the project KeyParameter's
 * bytes as a Bouncy Castle key, and block processing and block size pass straight through.
 */
package com.pv.sdcdrm.crypto;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES as a project BlockCipher, handing on to Bouncy Castle's AES engine.
 */
public final class AesEngine implements BlockCipher
{

    private final org.bouncycastle.crypto.BlockCipher engine = AESEngine.newInstance();

    @Override
    public final void init(boolean encrypting, CipherParameters parameters)
    {
        // Any parameters other than KeyParameter fail this cast with ClassCastException.
        engine.init(encrypting, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter)parameters).getKeyBytes()));
    }

    @Override
    public final int processBlock(byte in[], int inOff, byte out[], int outOff)
    {
        return engine.processBlock(in, inOff, out, outOff);
    }

    @Override
    public final int getBlockSize()
    {
        return engine.getBlockSize();
    }
}
