package com.pv.sdcdrm.crypto;

/*
 * A cryptographic operation.
 */
public interface CryptoOperation
{
    // Return the input parameters to the operation.
    public KeyMaterial getInputParams();

    // Return the output parameter from the operation.
    public HexPair getOutputParams();

    // Run the cryptographic operation.
    public void execute() throws Exception;
}
