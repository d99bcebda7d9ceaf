/*
 * Supplies string mappers that fold equal strings onto one shared instance, with the mode chosen
 * once per class load from the probeStringPooling agent property. The static block matches that
 * property against each mode's value and falls back to GLOBAL when it is absent or matches none.
 * instance builds a new pool per call, so THREAD pools share nothing between callers, while GLOBAL
 * defers to the call tree registry and INTERN to the JVM string table.
 */
package com.torrenex.agent.trace;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.probe.Payload;

import java.util.HashMap;
import java.util.Map;

public abstract class StringPool implements Payload.StringMapper {
  private static final PoolMode mode;
  
  static {
    PoolMode m = PoolMode.GLOBAL;
    String configured = AgentConfig.getProperty("probeStringPooling");
    if (configured != null) {
      for (PoolMode candidate : PoolMode.values()) {
        // Exact, case-sensitive match, e.g. "Thread" finds no mode and leaves GLOBAL.
        if (candidate.getValue().equals(configured)) {
          m = candidate;
          break;
        }
      }
    }
    mode = m;
  }
  
  public static StringPool instance() {
    return mode.create();
  }
  
  /**
   * No-op by default; only the THREAD pool holds state to drop.
   */
  public void clear() {}

  public enum PoolMode {
    NONE("none") {
      @Override
      public StringPool create() {
        return new StringPool() {
          @Override
          public String map(String value) {
            // Returns the argument unchanged, so nothing is shared.
            return value;
          }
        };
      }
    },
    THREAD("thread") {
      @Override
      public StringPool create() {
        return new StringPool() {
          // An unsynchronized map that grows until clear is called.
          private Map<String, String> cache = new HashMap<String, String>();

          @Override
          public void clear() {
            cache.clear();
          }
          
          @Override
          public String map(String value) {
            if (value != null) {
              // The first string seen becomes canonical, e.g. two separate "abc" objects both map
              // to the first one.
              String interned = cache.get(value);
              if (interned != null) {
                return interned;
              } else {
                cache.put(value, value);
                return value;
              }
            }
            return null;
          }
        };
      }
    },
    GLOBAL("global") {
      @Override
      public StringPool create() {
        return new StringPool() {
          @Override
          public String map(String value) {
            return CallTreeRegistry.getInstance().internString(value);
          }
        };
      }
    },
    INTERN("intern") {
      @Override
      public StringPool create() {
        return new StringPool() {
          @Override
          public String map(String value) {
            return value == null ? null : value.intern(); 
          }
        };
      }
    };
    
    private final String value;

    private PoolMode(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return value;
    }
    
    public abstract StringPool create();
  }
}
