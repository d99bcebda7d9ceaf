package com.torrenex.agent.support.longs;

import com.torrenex.agent.base.util.collections.longs.LongIterator;

public interface LongListIterator extends LongIterator {
   /** Return true if this list iterator has another element
	 * when traversing the list in the reverse direction.
	 */
    boolean hasPrevious(); 
   /** Return the index of the next element,
	 * or the list size if there are no more elements.
	 */
    int nextIndex(); 
   /** Return the index of the previous element,
	 * or -1 if there are no previous elements.
	 */
    int previousIndex(); 
   /** Return the previous element from the list.
	 */
    long previous(); 
	/**
	 * Replaces the element last returned by next or previous. Not allowed after add or remove.
	 */
	public void set(long k);
	/**
	 * Inserts before the cursor, so next is unaffected and previous returns the new element.
	 */
	public void add(long k);
}
