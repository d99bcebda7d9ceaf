package com.torrenex.agent.base.util.collections.primitive;

/**
 * A map from int keys to int values in which 0 stands for "no value": get and remove give 0 for
 * a missing key.
 */
public interface ResultCache {

    int get(int key);

    void put(int key, int value);

    /** Returns the value the key had, or 0. */
    int remove(int key);

    int size();

    ResultCacheIterator entryIterator();

    Keys keys();

    interface Keys {
        IntIterator iterator();
    }
}
