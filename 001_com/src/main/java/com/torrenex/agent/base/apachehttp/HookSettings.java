/*
 * Holds the HTTP client probe settings: how hotspot keys are formed, which connections are
 * tracked, when timing ends and whether the full query is kept. loadScripts reads them from a
 * config node and detach reads them from an rpc object. attach writes them to an rpc object
 * through setAttributeIfChanged, passing each default along. getCategories compares these settings
 * with a previous settings object to report which profiling features a change affects. The script
 * hooks expose the hotspot and tracking scripts only while the matching type is SCRIPT.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.api.probe.ValueAggregator;
import com.torrenex.agent.base.callback.StringExpander;
import com.torrenex.agent.base.callback.StringPredicate;
import com.torrenex.agent.base.config.ProfilingFeature;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.util.EnumSet;

public class HookSettings extends BaseConfig {
     /**
      * The same key strings also appear as literals in getHotspotScript, getTrackingScript,
      * loadScripts, detach, attach and the script-name methods, so renaming a key means changing
      * every one of those places.
      */
     public static final String HOTSPOT_SCRIPT_KEY = "hotspotScript";
     public static final String TRACKING_SCRIPT_KEY = "trackingScript";
     private static final String HOTSPOT_TYPE_KEY = "hotspotType";
     private static final String TRACKING_TYPE_KEY = "trackingType";
     private static final String TIMING_KEY = "timing";
     private static final String FULL_QUERY_KEY = "fullQuery";
     private static final HotspotType defaultHotspotType = HotspotType.WITHOUT_QUERY;
     private static final TrackingType defaultTrackingType = TrackingType.ALL;
     /**
      * Public so that code outside this class can refer to the default timing.
      */
     public static final TimingType defaultTiming = TimingType.BODY_CONSUMED;
     private static final boolean defaultFullQuery = false;
     private HotspotType hotspotType = defaultHotspotType;
     private TrackingType trackingType = defaultTrackingType;
     private TimingType timing = defaultTiming;
     private boolean fullQuery = defaultFullQuery;

     public HotspotType getHotspotType() {
          return this.hotspotType;
     }

     public void setHotspotType(HotspotType v) {
          this.hotspotType = v;
     }

     public TrackingType getTrackingType() {
          return this.trackingType;
     }

     public void setTrackingType(TrackingType v) {
          this.trackingType = v;
     }
     
     public TimingType getTiming() {
          return this.timing;
     }

     public void setTiming(TimingType v) {
          this.timing = v;
     }

     public boolean isFullQuery() {
          return this.fullQuery;
     }

     public void setFullQuery(final boolean v) {
          this.fullQuery = v;
     }

     public StringExpander getHotspotScript() {
          // Returns null unless the hotspot type is SCRIPT. Otherwise the loaded script is cast to
          // StringExpander, matching getWrapperClass.
          return ((getHotspotType() == HotspotType.SCRIPT) ? ((StringExpander) (loadScript("hotspotScript"))) : (null));
     }

     public StringPredicate getTrackingScript() {
          return ((getTrackingType() == TrackingType.SCRIPT) ? ((StringPredicate) (loadScript("trackingScript"))) : (null));
     }

     @Override
     public void loadScripts(final ConfigNode node) throws IOException {
          // Scripts are loaded by the superclass first. Afterwards each attribute overrides the
          // current value only when it names a known key.
          super.loadScripts(node);
          this.hotspotType = HotspotType.fromKey(node.getAttribute("hotspotType", ""), this.hotspotType);
          this.trackingType = TrackingType.fromKey(node.getAttribute("trackingType", ""), this.trackingType);
          // Example: timing="initialResponse" selects INITIAL_RESPONSE. An unrecognized value
          // keeps the current timing.
          this.timing = TimingType.fromKey(node.getAttribute("timing", ""), this.timing);
          // fullQuery keeps its current value when the node does not provide one.
          this.fullQuery = node.getBoolean("fullQuery", this.fullQuery);
     }

     @Override
     public void detach(final Object rpc) {
          // Same rules as loadScripts, but the values are read from the rpc object and no scripts
          // are loaded.
          this.hotspotType = HotspotType.fromKey(getAttribute(rpc, "hotspotType", ""), this.hotspotType);
          this.trackingType = TrackingType.fromKey(getAttribute(rpc, "trackingType", ""), this.trackingType);
          this.timing = TimingType.fromKey(getAttribute(rpc, "timing", ""), this.timing);
          this.fullQuery = getBooleanAttribute(rpc, "fullQuery", this.fullQuery);
     }

     @Override
     public void attach(final Object rpc) {
          setAttributeIfChanged(rpc, "hotspotType", this.hotspotType.getKey(), defaultHotspotType.getKey());
          setAttributeIfChanged(rpc, "trackingType", this.trackingType.getKey(), defaultTrackingType.getKey());
          // Timing is written through getValue, while the other two enums use getKey. Both name
          // the string that fromKey matches.
          setAttributeIfChanged(rpc, "timing", this.timing.getValue(), defaultTiming.getValue());
          setBooleanAttributeIfChanged(rpc, "fullQuery", this.fullQuery, defaultFullQuery);
     }

     @Override
     public EnumSet<ProfilingFeature> getCategories(final BaseConfig old) {
          // Example: if only timing changed, the result is {HTTP_CLIENT_TIMING}; if nothing
          // changed, it is empty. With no previous settings, or settings of another class, the
          // result is always {CORE}.
          if ((old != null) && (getClass() == old.getClass())) {
               final EnumSet f = EnumSet.noneOf(ProfilingFeature.class);
               final HookSettings s = (HookSettings) old;
               if ((this.hotspotType != s.hotspotType) || (this.trackingType != s.trackingType) || (this.fullQuery != s.fullQuery)) {
                    f.add(ProfilingFeature.CORE);
               }
               if (this.timing != s.timing) {
                    f.add(ProfilingFeature.HTTP_CLIENT_TIMING);
               }
               return f;
          } else {
               return EnumSet.of(ProfilingFeature.CORE);
          }
     }

     @Override
     public boolean equals(final Object o) {
          if (this == o) {
               return true;
          }
          if ((o != null) && (getClass() == o.getClass())) {
               final HookSettings s = (HookSettings) o;
               // Compares the same four fields that hashCode combines, so equal settings have
               // equal hashes.
               return (this.hotspotType == s.hotspotType) && (this.trackingType == s.trackingType) && (this.timing == s.timing) && (this.fullQuery == s.fullQuery);
          } else {
               return false;
          }
     }

     @Override
     public int hashCode() {
          // Uses the usual multiply-by-31 combination, with fullQuery counted as 1 or 0.
          int result = this.hotspotType.hashCode();
          result = (31 * result) + this.trackingType.hashCode();
          result = (31 * result) + this.timing.hashCode();
          result = (31 * result) + (this.fullQuery ? 1 : 0);
          return result;
     }

     @Override
     public String[] getScriptNames() {
          return new String[] { "hotspotScript", "trackingScript" };
     }

     @Override
     public String[] getChildNames(final String name) {
          return new String[] { ValueAggregator.class.getName(), String.class.getName() };
     }

     @Override
     public String[] getDependencies(final String name) {
          return new String[] { "scriptContext", "url" };
     }

     @Override
     public Class getEntryClass(final String name) {
          // hotspotScript entries produce a String. Every other name, including trackingScript,
          // produces a primitive boolean.
          return "hotspotScript".equals(name) ? String.class : Boolean.TYPE;
     }

     @Override
     public Class getWrapperClass(final String name) {
          // Matches the casts in getHotspotScript and getTrackingScript.
          return "hotspotScript".equals(name) ? StringExpander.class : StringPredicate.class;
     }

     @Override
     public boolean isEnabled(final String name) {
          // A script is enabled only while its type is SCRIPT. Names other than the two scripts
          // are left to the superclass.
          return "hotspotScript".equals(name) ? (this.hotspotType == HotspotType.SCRIPT) : ("trackingScript".equals(name) ? (this.trackingType == TrackingType.SCRIPT) : super.isEnabled(name));
     }
}
