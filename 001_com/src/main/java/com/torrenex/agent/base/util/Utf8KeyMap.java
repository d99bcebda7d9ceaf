/*
 * A String-to-T map that stores each key as UTF-8 bytes wrapped in a ByteBuffer, so a caller
 * holding raw bytes can look up a key without building a String. get encodes the String it is
 * given, and entry keys are decoded back into Strings during iteration. maxLength records the
 * longest encoded key added through putUtf8. The method a is also exposed as a reflective Method.
 */
package com.torrenex.agent.base.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Utf8KeyMap<T> extends AbstractMap {
	/**
	 * ByteBuffer equality and hashing use the bytes between position and limit, so a newly wrapped
	 * array holding the same bytes finds the entry.
	 */
	private Map<ByteBuffer, T> buffers = new HashMap<ByteBuffer, T>();

	/**
	 * Only grows: it is not lowered when entries are removed or the map is cleared.
	 */
	private int maxLength = 0;

	/**
	 * AbstractMap.putAll calls put for each entry, so every key is cast to String and encoded.
	 */
	public Utf8KeyMap(final Map<String, T> map) {
		putAll(map);
	}

	public int getMaxLength() {
		return maxLength;
	}

	// Looked up by name, so a(ByteBuffer, int) must keep its name.
	public static Method lookupMethod() {
		try {
			return Utf8KeyMap.class.getMethod("a", ByteBuffer.class, Integer.TYPE);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the limit before the lookup, so only the bytes up to limit form the key. For a buffer
	 * at position 0 holding "abcXYZ" with limit 3, it finds the key "abc". The caller's buffer
	 * keeps the changed limit.
	 */
	public T a(final ByteBuffer key, final int limit) {
		key.limit(limit);
		return buffers.get(key);
	}

	@Override
	public T get(final Object key) {
		if (key instanceof String) {
			try {
				return buffers.get(ByteBuffer.wrap(((String) key).getBytes("UTF-8")));
			} catch (final UnsupportedEncodingException uee) {
				uee.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public int size() {
		return buffers.size();
	}

	/**
	 * Returns the previous value stored under the same bytes, or null. A null key throws
	 * NullPointerException from getBytes.
	 */
	public T putUtf8(final String key, final T value) {
		try {
			final byte[] bytes = key.getBytes("UTF-8");
			maxLength = Math.max(maxLength, bytes.length);
			return buffers.put(ByteBuffer.wrap(bytes), value);
		} catch (final UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

	private static class Utf8Entry<T> implements Map.Entry {
		private final Map.Entry<ByteBuffer, T> delegate;
		private final String stringKey;

		/**
		 * Decodes limit bytes starting at arrayOffset plus position. For the buffers made by
		 * ByteBuffer.wrap and stored here, offset and position are 0, so limit is the key's byte
		 * count.
		 */
		public Utf8Entry(final Map.Entry<ByteBuffer, T> delegate) throws UnsupportedEncodingException {
			this.stringKey = new String(delegate.getKey().array(), delegate.getKey().arrayOffset() + delegate.getKey().position(),
					delegate.getKey().limit(), "UTF-8");
			this.delegate = delegate;
		}

		public String getStringKey() {
			return stringKey;
		}

		public T getValue() {
			return delegate.getValue();
		}

		public Object setValue(final Object o) {
			return delegate.setValue((T) o);
		}

		/**
		 * Two wrappers are equal when their underlying byte-keyed entries are equal; the decoded
		 * string plays no part.
		 */
		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}

			final Utf8Entry<T> entry = (Utf8Entry<T>) o;

			if (!delegate.equals(entry.delegate)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		public Object getKey() {
			return getStringKey();
		}
	}

	/**
	 * A live view: size and clear act directly on the byte-keyed map, and contains and remove
	 * throw UnsupportedOperationException.
	 */
	private final class EntrySet extends AbstractSet<Map.Entry<String, T>> {
		@Override
		@NotNull
		public Iterator<Map.Entry<String, T>> iterator() {
			return entryIterator();
		}

		@Override
		public boolean contains(final Object o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean remove(final Object o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			return buffers.size();
		}

		@Override
		public void clear() {
			buffers.clear();
		}
	}

	@Override
	@NotNull
	public Set<Map.Entry<String, T>> entrySet() {
		return new EntrySet();
	}

	/**
	 * Decodes one entry for each next call, and remove deletes from the backing map.
	 */
	Iterator<Map.Entry<String, T>> entryIterator() {
		final Iterator<Map.Entry<ByteBuffer, T>> entries = buffers.entrySet().iterator();
		return new Iterator() {

			public boolean hasNext() {
				return entries.hasNext();
			}

			public Map.Entry<String, T> nextEntry() {
				final Map.Entry<ByteBuffer, T> e = entries.next();
				try {
					return new Utf8Entry<T>(e);
				} catch (final UnsupportedEncodingException uee) {
					uee.printStackTrace();
					return null;
				}
			}

			public void remove() {
				entries.remove();
			}

			public Object next() {
				return nextEntry();
			}
		};
	}

	/**
	 * A key that is not a String throws ClassCastException here, and the cast of the value to T is
	 * unchecked.
	 */
	@Override
	public Object put(final Object key, final Object value) {
		return putUtf8((String) key, (T) value);
	}
}
