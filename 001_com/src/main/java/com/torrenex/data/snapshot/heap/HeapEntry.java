/*
 * Read-only heap row: class name, instance count, shallow size, id.
 */
package com.torrenex.data.snapshot.heap;

public interface HeapEntry extends Comparable<HeapEntry> {
    String getClassName();

    long getCount();

    long getShallowSize();

    int getId();
}
