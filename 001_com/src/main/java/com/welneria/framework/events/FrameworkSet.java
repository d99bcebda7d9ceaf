package com.welneria.framework.events;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Set that holds its elements weakly, so registered components and listeners that are no longer
 * used elsewhere drop out of it.
 */
public class FrameworkSet<E> extends AbstractSet<E> {

    private final Map<E, Boolean> map = new WeakHashMap<>();

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
