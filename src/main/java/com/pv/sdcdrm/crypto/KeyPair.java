package com.pv.sdcdrm.crypto;

/**
 * Holds the public and the private key parameter sets of a key pair.
 */
public final class KeyPair {
    private CipherParameters publicKey;
    private CipherParameters privateKey;

    public KeyPair(CipherParameters publicKey, CipherParameters privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public final CipherParameters getPublic() {
        return publicKey;
    }

    public final CipherParameters getPrivate() {
        return privateKey;
    }
}
