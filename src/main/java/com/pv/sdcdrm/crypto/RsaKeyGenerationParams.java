/*
 * Carries everything an RSA key generator reads: the inherited randomness and strength, plus the
 * public exponent and the prime certainty. The constructor takes the exponent first and passes
 * random and strength on in the parent's order.
 */
package com.pv.sdcdrm.crypto;

import java.util.Random;

/**
 * Adds the public exponent and the prime certainty to the key generation parameters.
 */
public final class RsaKeyGenerationParams extends KeyGenerationParams
{
	private BigNumber publicExponent;
	private int certainty;
	
	public RsaKeyGenerationParams(
		BigNumber publicExponent,
		Random random,
		int strength,
		int certainty)
	{
		super(random, strength);
		this.publicExponent = publicExponent;
		this.certainty = certainty;
	}
	
	public final BigNumber getPublicExponent() {
        return publicExponent;
    }

    public final int getCertainty() {
        return certainty;
    }
}
