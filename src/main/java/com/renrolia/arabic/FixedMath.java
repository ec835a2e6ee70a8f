package com.renrolia.arabic;

/**
 * Fixed-point helpers using 10 fractional bits.
 */
public final class FixedMath
{
	// Sine of 0 to 90 degrees, scaled by 1024
	public final static long[] 				sinTable	=
					{						
						0L, 18L, 36L, 54L, 71L, 89L, 107L, 125L, 143L, 160L, 178L, 195L, 213L, 230L, 248L,
						265L, 282L, 299L, 316L, 333L, 350L, 367L, 384L, 400L, 416L, 433L, 449L, 465L, 481L, 496L, 512L, 527L, 543L,
						558L, 573L, 587L, 602L, 616L, 630L, 644L, 658L, 672L, 685L, 698L, 711L, 724L, 737L, 749L, 761L, 773L, 784L,
						796L, 807L, 818L, 828L, 839L, 849L, 859L, 868L, 878L, 887L, 896L, 904L, 912L, 920L, 928L, 935L, 943L, 949L,
						956L, 962L, 968L, 974L, 979L, 984L, 989L, 994L, 998L, 1002L, 1005L, 1008L, 1011L, 1014L, 1016L, 1018L,
						1020L, 1022L, 1023L, 1023L, 1024L, 1024L
					};						
	
	public FixedMath() { }

	/**
	 * Sine of any whole angle in degrees, negative ones too, scaled by 1024. Example: sin(-30)
	 * is -512.
	 */
	public static int sin( int degrees )
	{
		int a = ( ( degrees % 360 ) + 360 ) % 360;

		if( a <= 90 )
			return (int)sinTable[ a ];
		if( a <= 180 )
			return (int)sinTable[ 180 - a ];
		if( a <= 270 )
			return -(int)sinTable[ a - 180 ];

		return -(int)sinTable[ 360 - a ];
	}

	public static int cos( int degrees )
	{
		return sin( degrees + 90 );
	}

	/**
	 * Takes and returns 10-bit fixed point. Example: 4096 (4.0) gives sqrt(4096 << 20) = 65536,
	 * and 65536 >> 5 = 2048 (2.0). Input must stay below 2^43 so that the shift by 20 does not
	 * overflow.
	 */
	public static long sqrt( long input )
	{
		long sqrt = 0;

		// Cannot sqrt(0) so make sure it is not 0
		if( input != 0 )
		{
			// Multiply by 1024 to maintain 10 fixed bits in the result
			long scaled = input << 10;
			long estimate = scaled;

			// Newton iteration from above until the estimate stops falling; one step short of a
			// perfect square it would rise back by one, so it is held at the lower value
			while( sqrt != estimate )
			{
				sqrt = estimate;

				estimate = ( ( scaled << 10 ) / sqrt + sqrt ) >> 1;
				if( estimate > sqrt )
					estimate = sqrt;
			}

			sqrt = estimate >> 5;
		}

		return sqrt;
	}
}
