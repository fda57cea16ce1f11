package com.pv.sdcdrm.crypto;

/**
 * Holds two key parameter sets; KeyGenerator reads getFirst as the public key and getSecond as the
 * private key.
 */
public final class KeyPair {
    private CipherParameters first;
    private CipherParameters second;

    public KeyPair(CipherParameters keyFirst, CipherParameters keySecond) {
        first = keyFirst;
        second = keySecond;
    }

    public final CipherParameters getFirst() {
        return first;
    }

    public final CipherParameters getSecond() {
        return second;
    }
}
