package com.pv.sdcdrm.crypto;

import java.util.Random;

/**
 * Adds a BigNumber config and a limit to a seeded random source.
 */
public final class RandomConfig extends SeededRandom
{
	private BigNumber config;
	private int limit;
	
	public RandomConfig(
		BigNumber config,
		Random random,
		int seed,
		int limit)
	{
		super(random, seed);
		this.config = config;
		this.limit = limit;
	}
	
	public final BigNumber getConfig() {
        return config;
    }

    public final int getLimit() {
        return limit;
    }
}
