package com.pv.sdcdrm.crypto;

import java.util.Random;

/**
 * Pairs a Random source with an int seed; neither can be changed after construction.
 */
public class SeededRandom
{
	private int seed;
	private Random random;
	
	public SeededRandom(Random random, int seed)
	{
		this.random = random;
		this.seed = seed;
	}

	public final Random getRandom() {
        return random;
    }

    public final int getStrength() {
        return seed;
    }
}
