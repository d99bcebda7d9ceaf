package com.torrenex.agent.base.probe.pending;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.calltree.TrackingInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracking and recording settings for probes that are not registered yet (or for all custom
 * probes). flush applies them once the probes exist; a setting for a single probe is then
 * dropped, the all-custom setting stays for custom probes registered later.
 */
public final class PendingProbeSettings {

  private static final String ALL_CUSTOM = "builtin.AllCustom";

  private static final class Tracking {
    final TrackingInfo tracking;
    final boolean enable;
    final boolean option;

    Tracking(TrackingInfo tracking, boolean enable, boolean option) {
      this.tracking = tracking;
      this.enable = enable;
      this.option = option;
    }
  }

  private static final class Recording {
    final boolean enable;
    final boolean option;
    // true: all threads and immediately; false: only the threads given at the time
    final boolean allThreads;

    Recording(boolean enable, boolean option, boolean allThreads) {
      this.enable = enable;
      this.option = option;
      this.allThreads = allThreads;
    }
  }

  private static final Map<String, Tracking> trackings = new LinkedHashMap<String, Tracking>();
  private static final Map<String, Recording> recordings = new LinkedHashMap<String, Recording>();

  private PendingProbeSettings() {
  }

  public static synchronized void storeTracking(String name, TrackingInfo tracking, boolean enable, boolean option) {
    trackings.put(name, new Tracking(tracking, enable, option));
  }

  public static synchronized void storeRecording(String name, boolean enable, boolean option, boolean allThreads) {
    recordings.put(name, new Recording(enable, option, allThreads));
  }

  public static void flush() {
    List<Map.Entry<String, Tracking>> trackingList;
    List<Map.Entry<String, Recording>> recordingList;
    synchronized (PendingProbeSettings.class) {
      trackingList = new ArrayList<Map.Entry<String, Tracking>>(trackings.entrySet());
      recordingList = new ArrayList<Map.Entry<String, Recording>>(recordings.entrySet());
    }
    for (Map.Entry<String, Tracking> e : trackingList) {
      if (isKnown(e.getKey())) {
        Tracking t = e.getValue();
        AgentBootstrap.setProbeTracking(e.getKey(), t.tracking, t.enable, t.option);
        forgetIfSame(trackings, e.getKey(), t);
      }
    }
    for (Map.Entry<String, Recording> e : recordingList) {
      if (isKnown(e.getKey())) {
        Recording r = e.getValue();
        AgentBootstrap.setProbeRecording(e.getKey(), r.enable, r.option, null, r.allThreads);
        forgetIfSame(recordings, e.getKey(), r);
      }
    }
  }

  private static boolean isKnown(String name) {
    return ALL_CUSTOM.equals(name) || AgentBootstrap.findProbe(name) != null;
  }

  private static synchronized void forgetIfSame(Map<String, ?> settings, String name, Object applied) {
    if (settings.get(name) == applied) {
      forget(settings, name);
    }
  }

  private static synchronized void forget(Map<String, ?> settings, String name) {
    if (!ALL_CUSTOM.equals(name)) {
      settings.remove(name);
    }
  }
}
