/*
 * Shared store of per-probe capture flags and listeners, keyed by probe class name, with
 * builtin.AllCustom standing for all probes. Flags fall back to a global default, and listeners
 * for a name are combined with global listeners. Every method synchronizes on the instance, and
 * ProbeFlags and ListenerEntry have only final fields.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.calltree.TrackingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flag and listener store for all probes.
 */
public class ProbeConfigRegistry {
    public final static ProbeConfigRegistry INSTANCE = new ProbeConfigRegistry();

    public static class ProbeFlags {
        public final boolean captureArguments;
        public final boolean captureReturn;

        private ProbeFlags(boolean captureArguments, boolean captureReturn) {
            this.captureArguments = captureArguments;
            this.captureReturn = captureReturn;
        }
    }

    public static class ListenerEntry {
        public final TrackingInfo listener;
        public final boolean notifyOnEnter;
        public final boolean notifyOnExit;

        ListenerEntry(final TrackingInfo listener, final boolean notifyOnEnter, final boolean notifyOnExit) {
            this.listener = listener;
            this.notifyOnEnter = notifyOnEnter;
            this.notifyOnExit = notifyOnExit;
        }
    }

    /**
     * Flags for any probe without its own entry; replaced as a whole on each change.
     */
    private ProbeFlags allDefaults = new ProbeFlags(false, false);

    private final List<ListenerEntry> globalListeners = new ArrayList<ListenerEntry>();
    private final Map<String, ProbeFlags> flagsByName = new HashMap<String, ProbeFlags>();
    private final Map<String, List<ListenerEntry>> listenersByName = new HashMap<String, List<ListenerEntry>>();

    public synchronized ProbeFlags getFlags(final String probeClassName) {
        final ProbeFlags result = flagsByName.get(probeClassName);
        return result != null ? result : allDefaults;
    }

    /**
     * Drops per-probe flags only; the global default stays.
     */
    public synchronized void clearFlags() {
        flagsByName.clear();
    }

    /**
     * For builtin.AllCustom the values become the default, and with resetGlobal the per-probe
     * entries are also cleared so every probe uses it. Example: setFlags("builtin.AllCustom",
     * true, false, true) followed by getFlags("x") gives captureArguments true and captureReturn
     * false. Other names replace their own entry.
     */
    public synchronized void setFlags(final String probeClassName, final boolean captureArguments, final boolean captureReturn, final boolean resetGlobal) {
        if (probeClassName.equals("builtin.AllCustom")) {
            allDefaults = new ProbeFlags(captureArguments, captureReturn);
            if (resetGlobal) {
                flagsByName.clear();
            }
        } else {
            flagsByName.put(probeClassName, new ProbeFlags(captureArguments, captureReturn));
        }
    }

    /**
     * Restores the initial state: defaults all false and no flags or listeners.
     */
    public synchronized void reset() {
        allDefaults = new ProbeFlags(false, false);
        globalListeners.clear();
        flagsByName.clear();
        listenersByName.clear();
    }

    /**
     * Duplicates are kept: adding the same listener twice yields two entries.
     */
    public synchronized void addListener(final String probeClassName, final TrackingInfo listener, final boolean notifyOnEnter, final boolean notifyOnExit) {
        List<ListenerEntry> list;

        if (probeClassName.equals("builtin.AllCustom")) {
            list = globalListeners;
        } else {
            list = listenersByName.get(probeClassName);
            if (list == null) {
                listenersByName.put(probeClassName, (list = new ArrayList<ListenerEntry>()));
            }
        }
        list.add(new ListenerEntry(listener, notifyOnEnter, notifyOnExit));
    }

    /**
     * Returns a fresh list with per-probe listeners before global ones, which callers may change;
     * when there are none, it returns the shared immutable empty list instead.
     */
    public synchronized List<ListenerEntry> getListeners(final String probeClassName) {
        final List<ListenerEntry> set = listenersByName.get(probeClassName);

        if (globalListeners.isEmpty() && set == null) {
            return Collections.emptyList();
        }
        final List<ListenerEntry> result = new ArrayList<ListenerEntry>();
        if (set != null) {
            result.addAll(set);
        }
        result.addAll(globalListeners);
        return result;
    }
}
