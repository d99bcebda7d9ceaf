/*
 * Singleton key-value store over one ConcurrentHashMap shared by all callers. apply and combine
 * read and write raw objects. measure and accumulate give a long view that treats anything other
 * than a Long as 0.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.api.probe.ValueAggregator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptContextStore implements ValueAggregator {

  public static final String scriptContextKey = "scriptContext";

  private static final ScriptContextStore INSTANCE = new ScriptContextStore();

  public static ScriptContextStore getInstance() {
    return INSTANCE;
  }

  /**
   * ConcurrentHashMap rejects null keys and values, so null passed to apply or combine throws
   * NullPointerException.
   */
  private Map<Object, Object> store = new ConcurrentHashMap<Object, Object>();

  public Object apply(Object key) {
    return store.get(key);
  }

  public Object combine(Object key, Object value) {
    // Returns the value that was replaced, or null for a new key.
    return store.put(key, value);
  }

  public long measure(Object context) {
    // Returns 0 for a missing key or a non-Long value.
    Object obj = apply(context);
    if (obj instanceof Long) {
      return ((Long) obj).longValue();
    }
    return 0;
  }

  public long accumulate(Object context, long value) {
    // Stores the value rather than adding it, and returns the previous Long or 0. For example,
    // accumulate(k, 5) on an empty store gives 0, then accumulate(k, 7) gives 5 and leaves 7
    // stored.
    Object obj = combine(context, value);
    if (obj instanceof Long) {
      return ((Long) obj).longValue();
    }
    return 0;
  }

}
