package com.pv.sdcdrm.crypto;

public class PublicKeyParams extends FlagHolder
{

    public PublicKeyParams(boolean isPrivate, BigNumber modulus, BigNumber exp)
    {
        super(isPrivate);
        first = modulus;
        second = exp;
    }

    public final BigNumber getFirst()
    {
        return first;
    }

    public final BigNumber getSecond()
    {
        return second;
    }

    private BigNumber first;
    private BigNumber second;
}
