/*
 * A ConcurrentHashMap whose get computes, stores and returns a missing value through the supplied
 * function instead of returning null.
 */
package com.torrenex.agent.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ComputingMap<K, V> extends ConcurrentHashMap<K, V> {
    private final Function<? super K, ? extends V> computer;

    public ComputingMap(Function<? super K, ? extends V> computer) {
        this.computer = computer;
    }

    public V get(Object key) {
        return super.computeIfAbsent((K) key, computer);
    }
}
