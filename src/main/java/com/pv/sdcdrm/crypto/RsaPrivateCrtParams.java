/*
 * Private RSA key holding the Chinese Remainder Theorem components alongside the modulus. The
 * private exponent goes to the superclass with the private flag set. The public exponent, the
 * primes, the per-prime exponents and the coefficient are kept here. CryptoOperations reads the
 * modulus and the public exponent from it after key generation.
 */
package com.pv.sdcdrm.crypto;

public final class RsaPrivateCrtParams extends RsaKeyParams {
    private BigNumber publicExponent;
    private BigNumber primeP;
    private BigNumber primeQ;
    private BigNumber exponentP;
    private BigNumber exponentQ;
    private BigNumber crtCoefficient;

    /**
     * Stores the values as given, with no check that they belong together.
     */
    public RsaPrivateCrtParams(BigNumber modulus, BigNumber publicExp, BigNumber privateExp, BigNumber p,
                               BigNumber q, BigNumber ep, BigNumber eq, BigNumber coeff) {
        super(true, modulus, privateExp);
        this.publicExponent = publicExp;
        this.primeP = p;
        this.primeQ = q;
        this.exponentP = ep;
        this.exponentQ = eq;
        this.crtCoefficient = coeff;
    }

    public final BigNumber getPublicExponent() {
        return this.publicExponent;
    }

    public final BigNumber getPrimeP() {
        return this.primeP;
    }

    public final BigNumber getPrimeQ() {
        return this.primeQ;
    }

    public final BigNumber getExponentP() {
        return this.exponentP;
    }

    public final BigNumber getExponentQ() {
        return this.exponentQ;
    }

    public final BigNumber getCrtCoefficient() {
        return this.crtCoefficient;
    }
}
