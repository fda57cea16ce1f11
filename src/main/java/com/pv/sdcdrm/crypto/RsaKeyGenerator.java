package com.pv.sdcdrm.crypto;

public final class RsaKeyGenerator
{

    public RsaKeyGenerator()
    {
    }

    public static KeyPair generateKeyPair(RsaKeyGenerationParams config, int cutoff_diff)
    {
        int half = (config.getStrength() + 1) / 2;
        int operationBits = config.getStrength() - half;
        BigNumber publicExponent = config.getPublicExponent();
        BigNumber parityProbe;
        do
            parityProbe = new BigNumber(half, config.getCertainty(), config.getRandom());
        while(!publicExponent.gcd(parityProbe.subtract(BigNumber.ONE)).equals(BigNumber.ONE));
        while(true)
        {
            BigNumber phiProbe = new BigNumber(operationBits, config.getCertainty(), config.getRandom());
            if(publicExponent.gcd(phiProbe.subtract(BigNumber.ONE)).equals(BigNumber.ONE) && !parityProbe.equals(phiProbe))
            {
                BigNumber modulus = parityProbe.multiply(phiProbe);
                if(Math.abs(modulus.bitLength() - config.getStrength()) > cutoff_diff)
                {
                    parityProbe = parityProbe.max(phiProbe);
                    continue;
                }
                BigNumber parityMinusOne = parityProbe.subtract(BigNumber.ONE);
                BigNumber phiMinusOne = phiProbe.subtract(BigNumber.ONE);
                BigNumber productMinusOne = parityMinusOne.multiply(phiMinusOne);
                BigNumber privateExponent = publicExponent.modInverse(productMinusOne);
                BigNumber exponentP = privateExponent.mod(parityMinusOne);
                BigNumber exponentQ = privateExponent.mod(phiMinusOne);
                BigNumber crtCoefficient = phiProbe.modInverse(parityProbe);
                return new KeyPair(new RsaKeyParams(false, modulus, publicExponent), new RsaPrivateCrtParams(modulus, publicExponent, privateExponent, parityProbe, phiProbe, exponentP, exponentQ, crtCoefficient));
            }
        }
    }
}
