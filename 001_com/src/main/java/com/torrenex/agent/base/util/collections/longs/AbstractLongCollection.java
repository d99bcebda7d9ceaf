package com.torrenex.agent.base.util.collections.longs;

import com.torrenex.agent.base.util.collections.longs.hash.Checks;

/**
 * Implements the {@link LongCollection} members on iterator() and size(). add is not supported
 * unless overridden.
 */
public abstract class AbstractLongCollection implements LongCollection {

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(long k) {
        LongIterator i = iterator();
        while (i.hasNext()) {
            if (i.next() == k) {
                return true;
            }
        }
        return false;
    }

    public boolean add(long k) {
        Checks.unsupported("add");
        return false;
    }

    public boolean addAll(LongCollection c) {
        boolean changed = false;
        LongIterator i = c.iterator();
        while (i.hasNext()) {
            changed |= add(i.next());
        }
        return changed;
    }

    public boolean remove(long k) {
        LongIterator i = iterator();
        while (i.hasNext()) {
            if (i.next() == k) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        LongIterator i = iterator();
        while (i.hasNext()) {
            i.next();
            i.remove();
        }
    }

    public long[] toArray() {
        return toArray(null);
    }

    public long[] toArray(long[] a) {
        if (a == null || a.length < size()) {
            a = new long[size()];
        }
        LongIterator i = iterator();
        for (int j = 0; i.hasNext(); j++) {
            a[j] = i.next();
        }
        return a;
    }

    public void trim() {
    }
}
