/*
 * Wraps a possibly null field so that reads and writes fail silently instead of throwing.
 */
package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Field;

public class FieldHandle {

	public final Field field;

	public FieldHandle(Field field) {
		this.field = field;
	}

	public Object get(Object obj) {
		if (field != null) {
			try {
				return field.get(obj);
			} catch (Throwable e) {
				// Ignored
			}
		}
		// Null here means a missing field, a failed read or a stored null alike.
		return null;
	}

	public void set(Object obj, Object value) {
		if (field != null) {
			try {
				// On any failure the write is simply dropped.
				field.set(obj, value);
			} catch (Throwable e) {
				// Ignored
			}
		}
	}

}
