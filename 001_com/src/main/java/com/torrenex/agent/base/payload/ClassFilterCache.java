/*
 * Caches a filter verdict per class in a static byte array indexed by a caller-supplied id. An id
 * whose slot is not UNKNOWN is answered without calling the native classify again. An INCLUDED
 * verdict becomes EXCLUDED_BY_PREFIX when the class name starts with any ignored package prefix.
 * The static initializer registers the native method before creating the array, which grows on
 * demand and is reset by clear.
 */
package com.torrenex.agent.base.payload;

import com.torrenex.agent.base.NativeAgentMethods;

import java.util.Arrays;

public class ClassFilterCache {
    /**
     * UNKNOWN must stay 0, because fresh, grown and cleared arrays rely on zero slots meaning
     * unclassified.
     */
    public static final byte UNKNOWN = 0;
    public static final byte INCLUDED = 1;
    public static final byte EXCLUDED = 2;
    public static final byte EXCLUDED_ALT = 3;
    public static final byte EXCLUDED_BY_PREFIX = 4;

    private final static int INITIAL_SIZE;

    public static byte[] results;

    public static void clear() {
        Arrays.fill(results, UNKNOWN);
    }
    public static byte getFilterResult(final Class clazz, final int id, final String[] ignorePackages) {
        // Working on a local copy of the static reference lets the grown array serve both this
        // call and later ones.
        byte[] _results = results;
        // Grows by half once per call, e.g. 20000 to 30000, or to just past the id when that is
        // larger.
        if (_results.length <= id) { //grow if needed
            byte[] newResults = new byte[Math.max((int)(_results.length * 1.5), id + 1)];
            System.arraycopy(_results, 0, newResults, 0, _results.length);
            results = _results = newResults;
        }
        byte result = _results[id];
        if (result == UNKNOWN) {
            String name = clazz.getName();
            result = classify(name);

            if(result == INCLUDED){
                //classes in ignored packages are excluded here in java
                int count = ignorePackages.length;
                for(int i = 0; i < count; i++){
                    if(name.startsWith(ignorePackages[i])){
                        result = EXCLUDED_BY_PREFIX;
                        break;
                    }
                }
            }
            _results[id] = result;
        }
        return result;
    }

    private native static byte classify(String className);

    /**
     * EXCLUDED_BY_PREFIX yields false here.
     */
    public static boolean isExcluded(byte result){
        return result == EXCLUDED || result == EXCLUDED_ALT;
    }

    static {
        try {
            NativeAgentMethods.register(ClassFilterCache.class, 10);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The initial length comes from an integer system property and defaults to 20000.
        INITIAL_SIZE = Integer.getInteger("zendeno.filterHolderInitialSize", 20000);
        results = new byte[INITIAL_SIZE];
    }
}
