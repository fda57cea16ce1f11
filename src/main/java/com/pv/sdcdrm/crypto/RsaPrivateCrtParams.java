package com.pv.sdcdrm.crypto;

public final class RsaPrivateCrtParams extends RsaKeyParams {
    private BigNumber privateExponent;
    private BigNumber primeP;
    private BigNumber primeQ;
    private BigNumber exponentP;
    private BigNumber exponentQ;
    private BigNumber crtCoefficient;

    public RsaPrivateCrtParams(BigNumber first, BigNumber privExp, BigNumber second, BigNumber p,
                               BigNumber q, BigNumber ep, BigNumber eq, BigNumber coeff) {
        super(true, first, second);
        this.privateExponent = privExp;
        this.primeP = p;
        this.primeQ = q;
        this.exponentP = ep;
        this.exponentQ = eq;
        this.crtCoefficient = coeff;
    }

    public final BigNumber getPrivateExponent() {
        return this.privateExponent;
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
