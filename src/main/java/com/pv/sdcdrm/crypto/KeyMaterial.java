/*
 * Carries RSA key parts as raw byte arrays in a fixed slot order. getKeys hands out the array
 * itself, and isCrt says whether the CRT slots can be used.
 */
package com.pv.sdcdrm.crypto;

/**
 * RSA private key material as big-endian byte arrays, in KeyGenerator's order: modulus, public
 * exponent, private exponent, then the CRT parts p, q, dP, dQ and qInv.
 */
public final class KeyMaterial {

    private byte[][] keys;

    public KeyMaterial(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] p,
            byte[] q, byte[] dP, byte[] dQ, byte[] qInv) {
        this(new byte[][] { modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv });
    }

    public KeyMaterial(byte[][] keys) {
        this.keys = keys;
    }

    public final byte[][] getKeys() {
        return keys;
    }

    /**
     * True when all five CRT parts are present.
     */
    public final boolean isCrt() {
        // Slots 3 to 7 are p, q, dP, dQ and qInv. An array holding only modulus and the two
        // exponents has length 3, so i = 3 fails the length test and the result is false.
        for (int i = 3; i < 8; i++) {
            if (i >= keys.length || keys[i] == null || keys[i].length == 0)
                return false;
        }
        return true;
    }
}
