package com.torrenex.agent.base.util.collections.primitive;

import java.util.IdentityHashMap;

/**
 * A map that compares keys by identity, so objects with their own equals are told apart.
 */
public class IdentityMap<K, V> extends IdentityHashMap<K, V> {
}
