/*
 * Runs triple DES on 8-byte blocks by applying the inherited processWithKey three times with
 * separate key schedules. init splits the key into 8-byte parts and expands the middle one for the
 * opposite direction. Encryption applies subkey1, subkey2, subkey3, and decryption applies them in
 * reverse, with the later passes working in place on the output block.
 */
package com.pv.sdcdrm.crypto;

public final class TripleDesEngine extends DesEngine
{

    public TripleDesEngine()
    {
        subkey1 = null;
        subkey2 = null;
        subkey3 = null;
    }

    @Override
    public final int getBlockSize()
    {
        return 8;
    }

    @Override
    public final int processBlock(byte in[], int inOff, byte out[], int outOff)
    {
        if(encrypting)
        {
            processWithKey(subkey1, in, inOff, out, outOff);
            processWithKey(subkey2, out, outOff, out, outOff);
            processWithKey(subkey3, out, outOff, out, outOff);
        } else
        {
            processWithKey(subkey3, in, inOff, out, outOff);
            processWithKey(subkey2, out, outOff, out, outOff);
            processWithKey(subkey1, out, outOff, out, outOff);
        }
        return 8;
    }

    @Override
    public final void init(boolean encrypting, CipherParameters parameters)
    {
        // Only raw key bytes are accepted; anything else fails with error code 60.
        if(!(parameters instanceof KeyParameter))
            throw new ErrorCodeException(60);
        byte keyMaterial[] = ((KeyParameter)parameters).getKeyBytes();
        byte k1[] = new byte[8];
        byte k2[] = new byte[8];
        byte k3[] = new byte[8];
        this.encrypting = encrypting;
        // A 24-byte key gives three independent parts. Any other length uses only bytes 0 to 15
        // and reuses the first schedule for the third pass, so such keys need at least 16 bytes.
        if(keyMaterial.length == 24)
        {
            System.arraycopy(keyMaterial, 0, k1, 0, k1.length);
            System.arraycopy(keyMaterial, 8, k2, 0, k2.length);
            System.arraycopy(keyMaterial, 16, k3, 0, k3.length);
            subkey1 = expandKey(encrypting, k1);
            subkey2 = expandKey(!encrypting, k2);
            subkey3 = expandKey(encrypting, k3);
        } else
        {
            System.arraycopy(keyMaterial, 0, k1, 0, k1.length);
            System.arraycopy(keyMaterial, 8, k2, 0, k2.length);
            subkey1 = expandKey(encrypting, k1);
            subkey2 = expandKey(!encrypting, k2);
            subkey3 = subkey1;
        }
    }

    private boolean encrypting;
    private int subkey1[];
    private int subkey2[];
    private int subkey3[];
    private static final String name;

    static 
    {
        name = StringCipher.decode("Eo MkM");
    }
}
