package com.torrenex.agent.base.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives every class a number that stays the same for the life of the class.
 */
public class ClassIdentifier {

	private static final AtomicLong nextId = new AtomicLong(1);

	private static final ClassValue<Long> ids = new ClassValue<Long>() {
		@Override
		protected Long computeValue(Class<?> type) {
			return nextId.getAndIncrement();
		}
	};

	public static long idOf(Class<?> clazz) {
		return ids.get(clazz);
	}
}
