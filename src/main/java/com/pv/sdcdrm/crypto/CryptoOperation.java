package com.pv.sdcdrm.crypto;

/*
 * A cryptographic operation.
 */
public interface CryptoOperation
{
    // Return the private key material the operation made.
    public KeyMaterial getPrivateKey();

    // Return the public key the operation made.
    public HexPair getPublicKey();

    // Run the cryptographic operation.
    public void execute() throws Exception;
}
