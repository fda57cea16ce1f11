/*
 * An RSA public or private key as a modulus and exponent, with the private flag held by
 * AsymmetricKeyParams. The values are set once and only read afterwards.
 */
package com.pv.sdcdrm.crypto;

public class RsaKeyParams extends AsymmetricKeyParams
{

    public RsaKeyParams(boolean isPrivate, BigNumber modulus, BigNumber exponent)
    {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public final BigNumber getModulus()
    {
        return modulus;
    }

    public final BigNumber getExponent()
    {
        return exponent;
    }

    private BigNumber modulus;
    private BigNumber exponent;
}
