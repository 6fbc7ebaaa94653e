package org.elrotra.engine.core;

/**
 * Runtime error whose message is formed from a short code prefix; the prefixes with %d or %s are
 * format strings.
 */
public final class CacheException extends RuntimeException
{
	public static String PREFIX_B2 = "B2.";
	public static String PREFIX_B3 = "B3.";
	public static String PREFIX_B4 = "B4.";
	public static String PREFIX_B5 = "B5.";
	public static String PREFIX_I4 = "I4.";
	public static String PREFIX_P2 = "P2.";
	public static String PREFIX_W4 = "W4.";
	public static String PREFIX_W5 = "W5.";
	public static String PREFIX_W6 = "W6.";
	/**
	 * Prefixes containing placeholders need the constructor whose arguments match them in count
	 * and type, or formatting throws.
	 */
	public static String PREFIX_W7 = "W7. %d";
	public static String PREFIX_L7 = "L7.";
	private static String PREFIX_O1 = "O1.";
	public static String PREFIX_O2 = "O2.";
	public static String PREFIX_O3 = "O3.";
	public static String PREFIX_O4 = "O4. %d %d %s";
	public static String PREFIX_O5 = "O5.";
	public static String PREFIX_O6 = "O6. %d";
	public static String PREFIX_O7 = "O7. %d %d";
	public static String PREFIX_O8 = "O8.";
	public static String PREFIX_O9 = "O9. %d";
	public static String PREFIX_O10 = "O10. %d %d %d";
	public static String PREFIX_O11 = "O11. %d %d";
	public static String PREFIX_O12 = "O12. %s";
	public static String PREFIX_O13 = "O13. %s";
	public static String PREFIX_O14 = "O14.";
	public static String PREFIX_O18 = "O18. %s";
	public static String PREFIX_ID1 = "Id1.";
	public static String PREFIX_ID3 = "Id3.";
	public static String PREFIX_ID6 = "Id6. %d";
	public static String PREFIX_ID7 = "Id7. %d";
	public static String PREFIX_ID8 = "Id8. %d";
	public static String PREFIX_M1 = "M1.";
	public static String PREFIX_O15 = "O15.";
	public static String PREFIX_T1 = "T1. %s %s";
	public static String PREFIX_S1 = "S1.";
	public static String PREFIX_S2 = "S2.";
	public static String PREFIX_S3 = "S3.";
	public static String PREFIX_S4 = "S4.";
	public static String PREFIX_S5 = "S5.";
	public static String PREFIX_S10 = "S10.";
	public static String PREFIX_S11 = "S11.";
	public static String PREFIX_S12 = "S12.";
	public static String PREFIX_S13 = "S13.";
	public static String PREFIX_G1 = "G1.";
	public static String PREFIX_G3 = "G3. %d %s";
	public static String PREFIX_G4 = "G4. %d %d";
	public static String PREFIX_G5 = "G5. %d %d";
	public static String PREFIX_TA1 = "TA1. %s";
	public static String PREFIX_TA2 = "TA2.";
	public static String PREFIX_TA4 = "TA4.";
	public static String PREFIX_TA7 = "TA7.";
	public static String PREFIX_TA8 = "TA8.";
	public static String PREFIX_MC1 = "MC1. %s";
	public static String ALREADY_DESTROYED = "D1.";
	public static String RELEASE_DESTROYED = "D2.";
	public static String ITEM_MANAGED = "D3.";
	
	public CacheException(String x)
	{
		super(x);
	}

	/**
	 * Formats the message with one number; the prefix needs exactly one %d.
	 */
	public CacheException(String message, long err)
	{
		super(String.format(message, err));
	}

	public CacheException(String message, Exception oldex)
	{
		super(message, oldex);
	}

	public CacheException(String message, String s1, String s2)
	{
		super(String.format(message, s1, s2));
	}

	public CacheException(String message, long l, long graph, String s2)
	{
		super(String.format(message, l, graph, s2));
	}

	/**
	 * Three numbers, matching prefixes like PREFIX_O10.
	 */
	public CacheException(String message, long l, long offset, long length)
	{
		super(String.format(message, l, offset, length));
	}

	public CacheException(String message, long l0, long l1)
	{
		super(String.format(message, l0, l1));
	}

	public CacheException(String message, String s)
	{
		super(String.format(message, s));
	}

	public CacheException(String message, int l0, String s1)
	{
		super(String.format(message, l0, s1));
	}

	/**
	 * Throws with the private O1 prefix, which cannot be used from outside this class.
	 */
	public static void throwOperationError()
	{
		throw new CacheException(PREFIX_O1);
	}
}
