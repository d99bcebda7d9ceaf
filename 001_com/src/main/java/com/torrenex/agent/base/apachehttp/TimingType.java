package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.EnumLabels;

/**
 * Determines when the timing of an HTTP client request is finalized.
 */
public enum TimingType {
     /**
      * Stop timing when the initial response is received
      */
     INITIAL_RESPONSE("initialResponse"),
     /**
      * Stop timing when the response body has been consumed (default)
      */
     BODY_CONSUMED("bodyConsumed");

     /** Config key */
     private String value;

     private TimingType(String v) {
          this.value = v;
     }

     public String getValue() {
          return this.value;
     }

     /**
      * Returns def for unknown keys, so an empty config value keeps the current setting.
      */
     public static TimingType fromKey(String k, TimingType def) {
          for (TimingType h : values()) {
               if (h.value.equals(k)) {
                    return h;
               }
          }
          return def;
     }

     @Override
     public String toString() {
          return (EnumLabels.labelOf(this));
     }
     
     /**
      * Null and INITIAL_RESPONSE both give false.
      */
     public static boolean isBodyConsumed(TimingType h) {
          return h == TimingType.BODY_CONSUMED;
     }
}
