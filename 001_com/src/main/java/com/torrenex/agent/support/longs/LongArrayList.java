/*
 * Stores longs in an array usually larger than the list, with size counting the used prefix and
 * later slots kept as spare capacity. Inserts and removals shift the tail with System.arraycopy,
 * and ensureCapacity grows the array before an insert, either multiplying the capacity or adding a
 * fixed chunk, as chosen at construction. Search, equality and hashing read the array directly
 * instead of going through the inherited iterator. The array is transient and written by hand
 * during serialization, so only the used prefix goes onto the stream, after the capacity.
 */
package com.torrenex.agent.support.longs;

import com.torrenex.agent.base.util.collections.longs.LongCollection;
import com.torrenex.agent.base.util.collections.longs.hash.Checks;
import com.torrenex.agent.base.util.hash.LongToIntHash;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LongArrayList extends AbstractLongList implements Serializable, Cloneable {
	private final static int GROWTH_MULTIPLICATIVE = 0;
	private final static int GROWTH_ADDITIVE = 1;
	private final static int GROWTH_NONE = 0;
	public final static double DEFAULT_GROWTH_FACTOR = 1.0;
	public final static int DEFAULT_CAPACITY = 10;
	public final static int DEFAULT_GROWTH_CHUNK = 10;
	/**
	 * Only indexes below size hold list elements; the rest is spare room and may keep stale values
	 * after removals or clear.
	 */
	protected transient long[] elements;
	protected int size;
	/**
	 * Chooses between multiplying the capacity by 1 + growthFactor and adding growthChunk when the
	 * array grows.
	 */
	private int growthMode;
	private double growthFactor;
	private int growthChunk;

	/**
	 * A negative capacity, growth factor or chunk is reported through Checks.checkNegative.
	 */
	private LongArrayList(final int capacity, final int growthMode, final double growthFactor, final int growthChunk) {
		if (capacity < 0)
			Checks.checkNegative("capacity", String.valueOf(capacity));
		if (growthFactor < GROWTH_NONE)
			Checks.checkNegative("growthFactor", String.valueOf(growthFactor));
		if (growthChunk < 0)
			Checks.checkNegative("growthChunk", String.valueOf(growthChunk));
		elements = new long[capacity];
		size = 0;
		this.growthMode = growthMode;
		this.growthFactor = growthFactor;
		this.growthChunk = growthChunk;
	}

	public LongArrayList() {
		this(DEFAULT_CAPACITY);
	}

	public LongArrayList(LongCollection c) {
		// Sizing the array to c.size() lets addAll fill it without growing.
		this(c.size());
		addAll(c);
	}

	public LongArrayList(long[] a) {
		this(a.length);
		// The values are copied, so later writes to a do not reach the list.
		System.arraycopy(a, 0, elements, 0, a.length);
		size = a.length;
	}

	public LongArrayList(int initialCapacity) {
		this(initialCapacity, DEFAULT_GROWTH_FACTOR);
	}

	/**
	 * With the default factor 1.0 the capacity doubles on each growth.
	 */
	public LongArrayList(int initialCapacity, double growthFactor) {
		this(initialCapacity, GROWTH_MULTIPLICATIVE, growthFactor, DEFAULT_GROWTH_CHUNK);
	}

	/**
	 * An int second argument picks this additive form and a double the multiplicative one: new
	 * LongArrayList(10, 5) grows by 5 slots, new LongArrayList(10, 0.5) by half.
	 */
	public LongArrayList(int initialCapacity, int growthChunk) {
		this(initialCapacity, GROWTH_ADDITIVE, DEFAULT_GROWTH_FACTOR, growthChunk);
	}

	private int grownCapacity(int required) {
		int grown;
		if (growthMode == GROWTH_MULTIPLICATIVE) {
			// Length 10 with factor 1.0 gives 20; a zero-length array gives 0 and falls back to
			// required below.
			grown = (int) (elements.length * (1.0 + growthFactor));
		} else {
			grown = elements.length + growthChunk;
		}
		// Lets a single growth meet the request even when the normal step is too small.
		if (grown < required) {
			grown = required;
		}
		return grown;
	}

	/**
	 * Copies only the first size elements into the larger array. Returns the new capacity after
	 * growing, otherwise the requested minimum unchanged, which may be below the actual capacity.
	 */
	public int ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > elements.length) {
			minimumCapacity = grownCapacity(minimumCapacity);
			final long[] newArray = new long[minimumCapacity];
			System.arraycopy(elements, 0, newArray, 0, size);
			elements = newArray;
		}
		return minimumCapacity;
	}

	public int capacity() {
		return elements.length;
	}

	@Override
	public void add(final int index, final long k) {
		if (index < 0 || index > size) {
            Checks.checkIndex(index, 0, size);
        }
		// Growth comes before the shift, so the tail has room to move one slot right.
		ensureCapacity(size + 1);
		// n counts the elements from index to the end; inserting at size moves nothing.
		final int n = size - index;
		if (n > 0)
			System.arraycopy(elements, index, elements, index + 1, n);
		elements[index] = k;
		size++;
	}

	@Override
	public long get(final int index) {
		if (index < 0 || index >= size) {
            Checks.checkIndex(index, 0, size - 1);
        }
		return elements[index];
	}

	@Override
	public long set(final int index, final long k) {
		if (index < 0 || index >= size) {
            Checks.checkIndex(index, 0, size - 1);
        }
		final long old = elements[index];
		elements[index] = k;
		return old;
	}

	@Override
	public long removeAt(final int index) {
		if (index < 0 || index >= size) {
            Checks.checkIndex(index, 0, size - 1);
        }
		final long old = elements[index];
		// Elements after index shift left one slot; the old last slot keeps its value but now lies
		// outside size.
		final int n = size - (index + 1);
		if (n > 0)
			System.arraycopy(elements, index + 1, elements, index, n);
		size--;
		return old;
	}

	@Override
	public void trim() {
		// Shrinks the capacity to exactly size, so the next insert has to grow the array again.
		if (elements.length > size) {
			final long t[] = new long[size];
			System.arraycopy(elements, 0, t, 0, size);
			elements = t;
		}
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies fields only and would share the array, so a new array of the same
			// capacity gets the used prefix.
			final LongArrayList c = (LongArrayList) super.clone();
			c.elements = new long[elements.length];
			System.arraycopy(elements, 0, c.elements, 0, size);
			return c;
		} catch (CloneNotSupportedException cantHappen) {
			Checks.impossible();
		}
		// Shouldn't ever happen.
		return null;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public void clear() {
		// Keeps the array and its capacity; old values stay in place until later adds overwrite
		// them.
		size = 0;
	}

	@Override
	public boolean contains(final long k) {
		for (int i = 0; i < size; i++)
			if (elements[i] == k)
				return true;
		return false;
	}

	@Override
	public int indexOf(final long k) {
		for (int i = 0; i < size; i++)
			if (elements[i] == k)
				return i;
		return -1;
	}

	@Override
	public int indexOf(int startingIndex, final long k) {
		if (startingIndex < 0 || startingIndex > size) {
            Checks.checkIndex(startingIndex, 0, size);
        }
		for (int i = startingIndex; i < size; i++)
			if (elements[i] == k)
				return i;
		return -1;
	}

	@Override
	public int lastIndexOf(final long k) {
		// Decrements before the test and body run, so i goes from size-1 down to 0.
		for (int i = size; i-- != 0;)
			if (elements[i] == k)
				return i;
		return -1;
	}

	@Override
	public boolean remove(final long k) {
		final int i = indexOf(k);
		if (i != -1) {
			removeAt(i);
			return true;
		} else
			return false;
	}

	@Override
	public long[] toArray() {
		final long[] t = new long[size];
		System.arraycopy(elements, 0, t, 0, size);
		return t;
	}

	@Override
	public long[] toArray(long[] a) {
		// a is reused when it can hold size elements; any of its slots past size keep their old
		// values.
		if (a == null || a.length < size)
			a = new long[size];
		System.arraycopy(elements, 0, a, 0, size);
		return a;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StackSamples))
			return false;

		final StackSamples l = (StackSamples) o;
		// s walks this array in step with l's iterator; the result is true only if both end at the
		// same length.
		int s = 0;
		final long[] a1 = elements;
		LongListIterator i = l.listIterator();
		while (s < size && i.hasNext())
			if (a1[s++] != i.next())
				return false;
		return s >= size && !i.hasNext();
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int s = 0; s < size; s++) {
			long k = elements[s];
			h = 31 * h + LongToIntHash.INSTANCE.hash(k);
		}
		return h;
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// The capacity is written first so readObject can rebuild an array of the same length;
		// only size values follow.
		s.writeInt(elements.length);
		for (int i = 0; i < size; i++)
			s.writeLong(elements[i]);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// size was already restored by defaultReadObject, so exactly that many longs are read into
		// the new array.
		elements = new long[s.readInt()];
		for (int i = 0; i < size; i++)
			elements[i] = s.readLong();
	}

}
