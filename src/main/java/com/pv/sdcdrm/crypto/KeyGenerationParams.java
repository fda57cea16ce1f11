/*
 * Holds the randomness and key size that a key generator reads. The getters are final, so
 * subclasses such as RsaKeyGenerationParams can add values but cannot change these.
 */
package com.pv.sdcdrm.crypto;

import java.util.Random;

/**
 * Pairs a Random source with a key strength in bits; neither can be changed after construction.
 */
public class KeyGenerationParams
{
	private int strength;
	private Random random;
	
	public KeyGenerationParams(Random random, int strength)
	{
		this.random = random;
		this.strength = strength;
	}

	public final Random getRandom() {
        return random;
    }

    public final int getStrength() {
        return strength;
    }
}
