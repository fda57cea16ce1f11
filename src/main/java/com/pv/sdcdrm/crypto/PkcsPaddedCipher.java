/*
 * Adds PKCS#1 v1.5 style block padding around an asymmetric cipher: type 1 with 0xFF filler when
 * the key is private, type 2 with random nonzero filler otherwise. Encryption accepts up to the
 * block size minus 10 bytes; decryption strips the padding and returns the data after the zero
 * separator.
 */
package com.pv.sdcdrm.crypto;

public final class PkcsPaddedCipher implements AsymmetricBlockCipher {
    private AsymmetricBlockCipher cipher;
    private DigestRandom random;
    private boolean forEncryption;
    private boolean fixedPadding;
    private static int headerLength = 10;

    public PkcsPaddedCipher(AsymmetricBlockCipher blockCipher) {
        cipher = blockCipher;
    }

    @Override
    public final int getBlockSize() {
        int i = cipher.getBlockSize();
        if (forEncryption) {
            return i - headerLength;
        }
        return i;
    }

    private byte[] encodeBlock(byte[] data, int offset, int length) {
        byte[] newData = new byte[cipher.getBlockSize()];
        int i = 1;
        if (fixedPadding) {
            newData[0] = 1;
            // For a 128-byte block and 20 data bytes, bytes 1 to 106 are filler, byte 107 is the
            // zero separator and the data fills 108 to 127.
            while (i != newData.length - length - 1) {
                newData[i] = (byte) 255;
                i++;
            }
        } else {
            random.nextBytes(newData);
            newData[0] = (byte) 2;
            while (i != (newData.length - length) - 1) {
                // Filler must hold no zero, or decoding would stop at it; zeros are redrawn until
                // nonzero.
                while (newData[i] == (byte) 0) {
                    newData[i] = (byte) random.nextInt();
                }
                i++;
            }
        }
        newData[(newData.length - length) - 1] = (byte) 0;
        System.arraycopy(data, offset, newData, newData.length - length, length);
        return cipher.processBlock(newData, 0, newData.length);

    }

    private byte[] decodeBlock(byte[] data, int offset, int length) {
        data = cipher.processBlock(data, offset, length);
	// A decrypted block shorter than the output size (underlying output minus 10) raises code 70.
	if (data.length < getOutputSize()) {
	    throw new ErrorCodeException(70);
	}
	if (data[0] == (byte) 1 || data[0] == (byte) 2) {
            int start;
            for (start = 1; start != data.length && data[start] != (byte) 0; start++) {
            }
            start++;
            // The data must start at index 10 or later, that is after at least 8 filler bytes; no
            // separator raises code 72, a wrong type byte code 71.
            if (start >= data.length || start < headerLength) {
                throw new ErrorCodeException(72);

            }
            byte[] newData = new byte[(data.length - start)];
            System.arraycopy(data, start, newData, 0, newData.length);
            return newData;
        }
	throw new ErrorCodeException(71);
    }

    @Override
    public final int getOutputSize() {
        int i = cipher.getOutputSize();
        if (forEncryption) {
	    return i;
	}
        return i - headerLength;
    }

    @Override
    public final void init(boolean flag, CipherParameters params) {
	random = new DigestRandom();
        cipher.init(flag, params);
	// The key's private flag picks type 1 padding, a public key type 2.
	fixedPadding = ((AsymmetricKeyParams) params).isPrivate();
        forEncryption = flag;
    }

    @Override
    public final byte[] processBlock(byte[] in, int inOff, int inLen)
         {
        if (forEncryption) {
            return encodeBlock(in, inOff, inLen);
        }
        return decodeBlock(in, inOff, inLen);
    }
}
