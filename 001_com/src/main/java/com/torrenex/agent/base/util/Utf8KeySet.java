/*
 * A Set of Strings stored as UTF-8 byte buffers. contains encodes the String it is given, and a
 * tests membership for a ByteBuffer filled by the caller, cut to a given length. Iteration decodes
 * each buffer back into a String, and maxLength records the longest encoded member added.
 */
package com.torrenex.agent.base.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Utf8KeySet extends AbstractSet {
	private Set<ByteBuffer> buffers = new HashSet<ByteBuffer>();

	private int maxLength = 0;

	/**
	 * AbstractCollection.addAll calls add for each element, so every string is encoded and
	 * maxLength is updated.
	 */
	public Utf8KeySet(final Set<String> set) {
		addAll(set);
	}

	public int getMaxLength() {
		return maxLength;
	}

	// Looked up by name, so a(ByteBuffer, int) must keep its name.
	public static Method lookupMethod() {
		try {
			return Utf8KeySet.class.getMethod("a", ByteBuffer.class, Integer.TYPE);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Narrows the caller's buffer to limit before testing. A buffer at position 0 that holds the
	 * bytes of "key" followed by leftovers matches "key" when limit is 3, and the caller's limit
	 * stays changed.
	 */
	public boolean a(final ByteBuffer key, final int limit) {
		key.limit(limit);
		return buffers.contains(key);
	}

	@Override
	@NotNull
	public Iterator<String> iterator() {
		final Iterator<ByteBuffer> entries = buffers.iterator();
		return new Iterator() {

			public boolean hasNext() {
				return entries.hasNext();
			}

			public String nextString() {
				final ByteBuffer buffer = entries.next();
				try {
					// Length is limit, which equals the byte count here because the stored buffers
					// come from ByteBuffer.wrap with offset and position at 0.
					return new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.limit(), "UTF-8");
				} catch (final UnsupportedEncodingException uee) {
					uee.printStackTrace();
					return null;
				}
			}

			public void remove() {
				entries.remove();
			}

			public Object next() {
				return nextString();
			}
		};
	}

	@Override
	public boolean contains(final Object key) {
		if (key instanceof String) {
			try {
				return buffers.contains(ByteBuffer.wrap(((String) key).getBytes("UTF-8")));
			} catch (final UnsupportedEncodingException uee) {
				uee.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		return buffers.size();
	}

	/**
	 * Returns false when an equal byte sequence is already present. A null key throws
	 * NullPointerException.
	 */
	public boolean addUtf8(final String key) {
		try {
			final byte[] bytes = key.getBytes("UTF-8");
			maxLength = Math.max(maxLength, bytes.length);
			return buffers.add(ByteBuffer.wrap(bytes));
		} catch (final UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean add(final Object value) {
		return addUtf8((String) value);
	}
}
