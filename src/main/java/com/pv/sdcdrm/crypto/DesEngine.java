/*
 * Makes single DES usable as a project BlockCipher and opens Bouncy Castle's protected key
 * schedule and DES function to subclasses. A subclass can then build a working key per DES key and
 * chain the block transforms itself.
 */
package com.pv.sdcdrm.crypto;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * Single DES as a project BlockCipher, handing on to Bouncy Castle's DESEngine. expandKey and
 * processWithKey expose its working key and DES function for TripleDesEngine.
 */
public class DesEngine extends DESEngine implements BlockCipher
{

    @Override
    public void init(boolean encrypting, CipherParameters parameters)
    {
        // This calls the inherited Bouncy Castle overload, not itself, because the argument has
        // been converted to that library's KeyParameter.
        init(encrypting, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter)parameters).getKeyBytes()));
    }

    protected final int[] expandKey(boolean encrypting, byte key[])
    {
        return generateWorkingKey(encrypting, key);
    }

    protected final void processWithKey(int key[], byte in[], int inOff, byte out[], int outOff)
    {
        desFunc(key, in, inOff, out, outOff);
    }
}
