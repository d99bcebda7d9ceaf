package com.torrenex.agent.base.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes arrays as a length (-1 for null) followed by the elements.
 */
public class ArrayIo {

	public static void writeInts(DataOutput out, int[] values) throws IOException {
		if (values == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (int value : values) {
			out.writeInt(value);
		}
	}

	/**
	 * @param emptyAsNull whether an empty array is read as null
	 */
	public static int[] readInts(DataInput in, boolean emptyAsNull) throws IOException {
		int length = in.readInt();
		if (length < 0 || (length == 0 && emptyAsNull)) {
			return null;
		}
		int[] values = new int[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static void writeStrings(DataOutput out, String[] values) throws IOException {
		if (values == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (String value : values) {
			out.writeUTF(value);
		}
	}

	public static String[] readStrings(DataInput in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		String[] values = new String[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}
}
