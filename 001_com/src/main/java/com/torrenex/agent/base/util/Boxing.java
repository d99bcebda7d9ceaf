/*
 * Static helpers that turn each primitive into its wrapper type through autoboxing; the Object
 * overloads return their argument unchanged.
 */
package com.torrenex.agent.base.util;

/**
 * The box and boxValue families behave the same. Both rely on autoboxing, so small values share
 * cached instances: for example, box(100) returns the same Integer object on every call.
 */
public class Boxing {
	public static Boolean box(final boolean val) {
		return val;
	}

	public static Byte box(final byte val) {
		return val;
	}

	public static Short box(final short val) {
		return val;
	}

	public static Integer box(final int val) {
		return val;
	}

	public static Long box(final long val) {
		return val;
	}

	public static Character box(final char val) {
		return val;
	}

	public static Float box(final float val) {
		return val;
	}

	public static Double box(final double val) {
		return val;
	}

	/**
	 * Overload resolution picks the primitive versions for primitive arguments, so only reference
	 * types reach this overload, and that includes wrappers that are already boxed.
	 */
	public static Object box(final Object val) {
		return val;
	}

	public static Boolean boxValue(final boolean val) {
		return val;
	}

	public static Byte boxValue(final byte val) {
		return val;
	}

	public static Short boxValue(final short val) {
		return val;
	}

	public static Integer boxValue(final int val) {
		return val;
	}

	public static Long boxValue(final long val) {
		return val;
	}

	public static Character boxValue(final char val) {
		return val;
	}

	public static Float boxValue(final float val) {
		return val;
	}

	public static Double boxValue(final double val) {
		return val;
	}

	public static Object boxValue(final Object val) {
		return val;
	}
}
