/*
 * Wraps an RSA block cipher in PkcsPaddedCipher with its direction fixed at construction. The
 * HexPair form initialises with true and a public key built from the pair's two values. The
 * KeyMaterial form initialises with false, using either eight CRT values or, without CRT,
 * params[0] and params[2]. encrypt passes the whole array to a single processBlock call, whatever
 * direction was chosen.
 */
package com.pv.sdcdrm.crypto;

public final class RsaCipher
{

    public RsaCipher(HexPair keys)
        throws Exception
    {
        engine = null;
        engine = new PkcsPaddedCipher(new RsaBlockCipher());
        engine.init(true, new RsaKeyParams(false, new BigNumber(keys.getFirst()), new BigNumber(keys.getSecond())));
    }

    public RsaCipher(KeyMaterial keys)
        throws Exception
    {
        engine = null;
        byte params[][] = keys.getKeys();
        engine = new PkcsPaddedCipher(new RsaBlockCipher());
        CipherParameters keyParams = null;
        if(keys.isCrt())
            keyParams = new RsaPrivateCrtParams(new BigNumber(params[0]), new BigNumber(params[1]), new BigNumber(params[2]), new BigNumber(params[3]), new BigNumber(params[4]), new BigNumber(params[5]), new BigNumber(params[6]), new BigNumber(params[7]));
        else
            keyParams = new RsaKeyParams(true, new BigNumber(params[0]), new BigNumber(params[2]));
        engine.init(false, keyParams);
    }

    public final byte[] encrypt(byte data[])
        throws Exception
    {
        return engine.processBlock(data, 0, data.length);
    }

    private PkcsPaddedCipher engine;
}
