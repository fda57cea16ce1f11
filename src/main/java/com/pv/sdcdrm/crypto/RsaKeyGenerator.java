/*
 * Builds an RSA key pair from two random numbers whose bit lengths split the configured strength;
 * p takes the extra bit when strength is odd, so 1025 gives 513 and 512. Both p-1 and q-1 must be
 * coprime with the public exponent, and q must differ from p. If the modulus bit length is more
 * than cutoff_diff from strength, p becomes the larger of the pair and a new q is drawn. It then
 * derives the private exponent modulo (p-1)(q-1), both CRT exponents and q's inverse mod p.
 */
package com.pv.sdcdrm.crypto;

public final class RsaKeyGenerator
{

    public RsaKeyGenerator()
    {
    }

    public static KeyPair generateKeyPair(RsaKeyGenerationParams config, int cutoff_diff)
    {
        int pBitLength = (config.getStrength() + 1) / 2;
        int qBitLength = config.getStrength() - pBitLength;
        BigNumber publicExponent = config.getPublicExponent();
        BigNumber p;
        do
            p = new BigNumber(pBitLength, config.getCertainty(), config.getRandom());
        while(!publicExponent.gcd(p.subtract(BigNumber.ONE)).equals(BigNumber.ONE));
        while(true)
        {
            BigNumber q = new BigNumber(qBitLength, config.getCertainty(), config.getRandom());
            if(publicExponent.gcd(q.subtract(BigNumber.ONE)).equals(BigNumber.ONE) && !p.equals(q))
            {
                BigNumber modulus = p.multiply(q);
                if(Math.abs(modulus.bitLength() - config.getStrength()) > cutoff_diff)
                {
                    p = p.max(q);
                    continue;
                }
                BigNumber pSub1 = p.subtract(BigNumber.ONE);
                BigNumber qSub1 = q.subtract(BigNumber.ONE);
                BigNumber phi = pSub1.multiply(qSub1);
                BigNumber privateExponent = publicExponent.modInverse(phi);
                BigNumber exponentP = privateExponent.mod(pSub1);
                BigNumber exponentQ = privateExponent.mod(qSub1);
                BigNumber crtCoefficient = q.modInverse(p);
                return new KeyPair(new RsaKeyParams(false, modulus, publicExponent), new RsaPrivateCrtParams(modulus, publicExponent, privateExponent, p, q, exponentP, exponentQ, crtCoefficient));
            }
        }
    }
}
