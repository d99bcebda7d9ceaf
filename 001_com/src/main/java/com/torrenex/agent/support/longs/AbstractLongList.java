/*
 * Builds a list of primitive longs on top of hooks a subclass supplies: get, set and size for
 * reading and replacing, and add(int,long) and removeAt for changing length, which here only
 * report an unsupported operation. Searching, bulk insertion, iteration, equality and hashing run
 * through the list iterator made by listIterator(int). That iterator reads with get and writes
 * back through the list's own add, set and removeAt. Indexes are tested against size() before use,
 * and out-of-range values are handed to Checks.checkIndex. Equality follows element order, so this
 * list equals any StackSamples holding the same sequence.
 */
package com.torrenex.agent.support.longs;

import com.torrenex.agent.base.util.collections.longs.AbstractLongCollection;
import com.torrenex.agent.base.util.collections.longs.LongCollection;
import com.torrenex.agent.base.util.collections.longs.LongIterator;
import com.torrenex.agent.base.util.collections.longs.hash.Checks;
import com.torrenex.agent.base.util.hash.LongToIntHash;

/** An abstract implementation of a list. This class can be used to easily
 * create list-type data structures.
 *
 * <P>In order to implement a list you must provide {@link #get(int)}, {@link #set(int,long)} and {@link #size()}.
 * Modifiable lists additionally override {@link #add(int,long)} and {@link #removeAt(int)},
 * which are not supported by this class.
 */
public abstract class AbstractLongList extends AbstractLongCollection implements StackSamples {

    protected AbstractLongList() {
    }

	@Override
    public boolean add(final long k) {
        // Appends by inserting at position size(), so it only works once a subclass overrides
        // add(int,long); an insertion that completes always grows the list, hence true.
        add(size(), k);
        return true;
    }

    /**
     * Not supported unless overridden.
     */
	@Override
    public void add(final int index, final long k) {
        Checks.unsupported("add");
    }

    /**
     * This method adds all of the elements of the specified collection starting at the specified position. 
     */
	@Override
    public boolean addAll(int index, final LongCollection c) {
        // index may equal size(), which appends at the end.
        if(index < 0 || index > size()) Checks.checkIndex(index, 0, size());
        final LongIterator i = c.iterator();
        // The result tells only whether c had any element. Incrementing index after each insert
        // keeps c's order: adding [7,8] at 1 to [1,2] gives [1,7,8,2].
        boolean retVal = i.hasNext();
        while(i.hasNext()) add(index++, i.next());
        return retVal;
    }



	@Override
    public int indexOf(final long k) { return indexOf(0, k);} 

	@Override
    public int indexOf(int startingIndex, final long k) { 
        // After next() returns a match, the cursor sits just past it, so previousIndex() is that
        // element's index.
        final LongListIterator i = listIterator(startingIndex);
        long e;
        while(i.hasNext()) { e = i.next(); if (e == k) return i.previousIndex(); }
        return -1;
    }


    @Override
    public LongIterator iterator() { return listIterator(); }

	@Override
    public int lastIndexOf(final long k) {
        // Walks backward from the end; after previous() returns a match, nextIndex() is that
        // element's index.
        final LongListIterator i = listIterator(size());
        long e;
        while(i.hasPrevious()) { e = i.previous(); if (e == k) return i.nextIndex(); }
        return -1;
    }


    @Override
    public int lastIndexOf(int startingIndex, final long k) { 
        // Only indexes below startingIndex are searched, from startingIndex-1 down to 0; the bound
        // itself is checked inside listIterator.
        final LongListIterator i = listIterator(startingIndex);
        long e;
        while(i.hasPrevious()) { e = i.previous(); if (e == k) return i.nextIndex(); }
        return -1;
    }


    @Override
    public LongListIterator listIterator() { 
        return listIterator(0);
    }

	@Override
    public LongListIterator listIterator(final int index) {
        if(index < 0 || index > size()) Checks.checkIndex(index, 0, size());
        
        return new LongListIterator() {
                // pos is the cursor between elements, from 0 to size(); last is the index returned
                // by the latest next() or previous(), or -1 after add or remove, which blocks set
                // and remove until the cursor moves again.
                private int pos = index, last = -1;

                @Override
                public boolean hasNext() { return pos < size(); }

                @Override
                public boolean hasPrevious() { return pos > 0; }
                
                @Override
                public long next() {
                    if (pos == size()) Checks.noSuchElement();
                    // Records the index read so set or remove can act on it, then moves the cursor
                    // past it.
                    return get(last = pos++);
                    } 
                @Override
                public long previous() {
                    if (pos == 0) Checks.noPreviousElement();
                    // Moves the cursor back first, so after previous() last equals pos and remove
                    // leaves pos unchanged.
                    return get(last = --pos); 
                    }
                
                @Override
                public int nextIndex() { return pos; }
                @Override
                public int previousIndex() { return pos - 1; }
                
                @Override
                public void add(final long k) {
                    // Inserts before the cursor and steps over the new element, so a following
                    // next() returns what came after it.
                    AbstractLongList.this.add(pos++, k); 
                    last = -1;
                    }
                
                @Override
                public void set(long k) {
                    if (last == -1) Checks.noElementToSet();
                    AbstractLongList.this.set(last, k); 
                    }
                
                @Override
                public void remove() { 
                    if (last == -1) Checks.illegalState();
                    AbstractLongList.this.removeAt(last); 
                    /* If the last operation was a next(), we are removing an element *before* us, and we must decrease pos correspondingly. */
                    if (last < pos) pos--;
                    last = -1; 
                    }
        };
    }

	@Override
    public long removeAt(final int index) { Checks.unsupported("removeElementAt"); throw new RuntimeException(); } 

    @Override
    public boolean equals(final Object o) { 
        if (o == this) return true;
        if (!(o instanceof StackSamples)) return false;
        final StackSamples l = (StackSamples)o;
        LongListIterator i, j;
        // Both iterators advance in step; the loop stops at the first differing pair or when
        // either list runs out.
        for(i = listIterator(), j = l.listIterator(); i.hasNext() && j.hasNext();) {
        	long e = i.next();
        	long f = j.next();
        	if (e != f) return false;
        }
        // Equal only if both ran out together, so [1,2] differs from [1,2,3].
        return !i.hasNext() && !j.hasNext();
    }


	@Override
    public int hashCode() {
        int h = 1;
        final LongIterator i = iterator();
        long k;
        while (i.hasNext()) {
            k = i.next();
            // Same formula as LongArrayList.hashCode, so lists with equal elements hash alike
            // whatever their class.
            h = 31 * h + LongToIntHash.INSTANCE.hash(k);  
        }
        return h;
    }
    
}
