/*
 * Holds one shared Random for the game and draws integers from a range that includes both ends.
 */
package com.renrolia.arabic;

import java.util.Random;

public final class RandomUtil
{
	public static final Random random = new Random();

	/**
	 * Both ends are included, so range(0, 2) gives 0, 1 or 2.
	 */
	public static int range( int min, int max )
	{
		return min + random.nextInt( max - min + 1 );
	}
}
