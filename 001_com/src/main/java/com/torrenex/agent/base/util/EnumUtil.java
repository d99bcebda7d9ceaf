package com.torrenex.agent.base.util;

public class EnumUtil {

	/**
	 * The constants of an enum in declaration order, in a new array.
	 */
	public static <E extends Enum<E>> E[] valuesOf(Class<E> type) {
		return type.getEnumConstants();
	}
}
