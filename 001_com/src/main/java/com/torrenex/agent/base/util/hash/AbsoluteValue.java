package com.torrenex.agent.base.util.hash;

public class AbsoluteValue {

	/**
	 * Returns the absolute value of a number. Negative values are converted to
	 * their positive counter part, zero remains zero and positive values stay
	 * positive. Integer.MIN_VALUE yields zero.
	 */
	public static int absInt(int n) {
		// Negating MIN_VALUE overflows back to itself, so without this check a negative result
		// would escape.
		if (n == 0x80000000) {
			// Integer.MIN_VALUE has no positive counter part, so zero is
			// returned.
			return 0;
		}
		// For any other value the result is never negative, e.g. -5 gives 5.
		return n < 0 ? -n : n;
	}

	/**
	 * Returns the absolute value of a number. Negative values are converted to
	 * their positive counter part, zero remains zero and positive values stay
	 * positive. Long.MIN_VALUE yields zero.
	 */
	public static long absLong(long n) {
		// Same overflow guard as absInt: negating MIN_VALUE would stay negative.
		if (n == 0x8000000000000000L) {
			// Long.MIN_VALUE has no positive counter part, so zero is
			// returned.
			return 0;
		}
		return n < 0 ? (-n) : n;
	}

}
