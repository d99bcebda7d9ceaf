package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.EnumLabels;

/**
 * Whether to track all http connections or only those selected by a script
 */
public enum TrackingType {
     /**
      * Track all http connections
      */
     ALL("all"),
     /**
      * Use a script to determine whether to trace a connection.
      */
     SCRIPT("script");

     private String key;

     private TrackingType(String k) {
          this.key = k;
     }

     public String getKey() {
          return this.key;
     }

     /**
      * Returns def when no key matches, including null or empty input; matching is exact and
      * case-sensitive.
      */
     public static TrackingType fromKey(String k, TrackingType def) {
          for (TrackingType h : values()) {
               if (h.key.equals(k)) {
                    return h;
               }
          }
          return def;
     }

     @Override
     public String toString() {
          return (EnumLabels.labelOf(this));
     }
}
