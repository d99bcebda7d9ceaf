package com.torrenex.agent.support.longs;

import com.torrenex.agent.base.util.collections.longs.LongCollection;

/**
 * A list of primitive longs. AbstractLongList and LongArrayList treat any StackSamples with the
 * same elements in the same order as equal and give it the same hash. Positions run from 0 to
 * size() - 1, and add and listIterator also accept size(). The startingIndex form of lastIndexOf
 * searches only positions before startingIndex.
 */
public interface StackSamples extends LongCollection {
   /** Return the element at the specified position in this list.  
	 * @see java.util.List
	 */
    long get(int index);
    /** Add the specified element to this list (optional operation).
	 *
	 * @see java.util.List
	 */
    void add(int index, long k);
    /** Replace the element at the specified position in this list.
	 *
	 * @see java.util.List
	 */
    long set(int index, long k);
    /** Remove the element at the specified position from this list.
	 *
	 * @see java.util.List
	 */
    long removeAt(int index);
    /** Return the index of the first occurrence of the given element in this list, or -1.
	 *
	 * @see java.util.List
	 */

    int indexOf(long k);
    /** Return the index of the last occurrence of the given element in this list, or -1.
	 *
	 * @see java.util.List
	 */
    int lastIndexOf(long k);
    /** Return a type-specific list iterator.
	 *
	 * @see java.util.List
	 */
    LongListIterator listIterator();
    /** Return a type-specific list iterator starting at <code>index</code>
	 * elements from the beginning.
	 * @see java.util.List
	 */
    LongListIterator listIterator(int index);

    /** Add all of the elements of the specified collection starting at the specified position.
	 */
	boolean addAll(int index, LongCollection c);

    /** Return the index of the first occurrence of the given element in this list, starting from the given position, or -1.
	 */
	int indexOf(int startingIndex, long k);

    /** Return the index of the last occurrence of the given element in this list, starting from the given position, or -1.
	 */
	int lastIndexOf(int startingIndex, long k);

}
