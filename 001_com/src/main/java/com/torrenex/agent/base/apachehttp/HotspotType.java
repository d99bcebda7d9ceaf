/*
 * Selects how an HTTP request's hotspot key is formed: WITHOUT_QUERY, the default in HookSettings,
 * or a script's output. fromKey maps a config key back to its constant.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.EnumLabels;

public enum HotspotType {
     WITHOUT_QUERY("withoutQuery"),
     /**
      * Use the output of a script as the hotspot key.
      */
     SCRIPT("script");

     private String key;

     private HotspotType(final String k) {
          this.key = k;
     }

     public String getKey() {
          return this.key;
     }

     /**
      * Returns def when k matches no key.
      */
     public static HotspotType fromKey(final String k, final HotspotType def) {
          for (HotspotType h : values()) {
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
