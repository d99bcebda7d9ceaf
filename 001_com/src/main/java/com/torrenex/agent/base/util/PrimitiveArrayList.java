/*
 * Shows a primitive array as a read-only List of boxed values. The constructor keeps a reference
 * to the array along with a type code, and get boxes one element at a time on demand.
 */
package com.torrenex.agent.base.util;

import java.util.AbstractList;

public class PrimitiveArrayList extends AbstractList {
	private boolean[] booleans;
	private char[] chars;
	private float[] floats;
	private double[] doubles;
	private byte[] bytes;
	private short[] shorts;
	private int[] ints;
	private long[] longs;
	private int length;
	/**
	 * Type codes 4 to 11 name the element type. An argument that is null or not a primitive array
	 * leaves both type and length at 0, which gives an empty list.
	 */
	private int type;

	public PrimitiveArrayList(final Object val) {
		if (val instanceof boolean[]) {
			booleans = (boolean[]) val;
			type = 4;
			length = booleans.length;
		} else if (val instanceof char[]) {
			chars = (char[]) val;
			type = 5;
			length = chars.length;
		} else if (val instanceof float[]) {
			floats = (float[]) val;
			type = 6;
			length = floats.length;
		} else if (val instanceof double[]) {
			doubles = (double[]) val;
			type = 7;
			length = doubles.length;
		} else if (val instanceof byte[]) {
			bytes = (byte[]) val;
			type = 8;
			length = bytes.length;
		} else if (val instanceof short[]) {
			shorts = (short[]) val;
			type = 9;
			length = shorts.length;
		} else if (val instanceof int[]) {
			ints = (int[]) val;
			type = 10;
			length = ints.length;
		} else if (val instanceof long[]) {
			longs = (long[]) val;
			type = 11;
			length = longs.length;
		}
	}

	public int getType() {
		return type;
	}

	/**
	 * Indexes straight into the stored array, so an index outside 0..size()-1 throws
	 * ArrayIndexOutOfBoundsException. Writes to the array are visible here because the reference
	 * is shared.
	 */
	@Override
	public Object get(final int i) {
		switch (type) {
		case 4:
			return booleans[i];
		case 5:
			return chars[i];
		case 6:
			return floats[i];
		case 7:
			return doubles[i];
		case 8:
			return bytes[i];
		case 9:
			return shorts[i];
		case 10:
			return ints[i];
		case 11:
			return longs[i];
		default:
			return null;
		}
	}

	@Override
	public int size() {
		return length;
	}
}
