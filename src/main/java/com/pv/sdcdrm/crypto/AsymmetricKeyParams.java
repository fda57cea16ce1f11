/*
 * Cipher parameters that record only whether the key is private. Subclasses such as RsaKeyParams
 * add the key values.
 */
package com.pv.sdcdrm.crypto;

public class AsymmetricKeyParams implements CipherParameters {
    private boolean privateKey;

    public AsymmetricKeyParams(boolean privateKey) {
        this.privateKey = privateKey;
    }

    public final boolean isPrivate() {
        return this.privateKey;
    }
}
