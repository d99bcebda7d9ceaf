/*
 * Holds eight switches with mixed defaults and is passed to ProbeControl.setOptions. It uses the
 * same chained-setter and freeze rules as ProbeFeatures. DEFAULT keeps the initial values, SHARED
 * turns shared on, and PLAIN turns traceEnabled off; all three are frozen.
 */
package com.torrenex.agent.base.api.probe;

import com.torrenex.agent.base.util.AgentFlags;

/**
 * Options passed to {@link ProbeControl#setOptions(ProbeOptions)}. An instance can no longer be changed
 * after {@link #freeze()} has been called.
 * 
 * @see ProbeControl#setOptions(ProbeOptions)
 */
public class ProbeOptions {

    /**
     * This is computed once, at class initialization, as the inverse of
     * AgentFlags.isGenericPlatform(). It must stay declared above the presets: static initializers
     * run in text order, and a preset built earlier would read false here.
     */
    private static final boolean platformDefault = !AgentFlags.isGenericPlatform();

    /**
     * The initial values are traceEnabled, useCache and collectStats true, platformSpecific equal
     * to platformDefault, and the remaining four false.
     */
    public static final ProbeOptions DEFAULT = new ProbeOptions().freeze();

    public static final ProbeOptions SHARED = new ProbeOptions().setShared(true).freeze();

    public static final ProbeOptions PLAIN = new ProbeOptions().setTraceEnabled(false).freeze();

    private boolean traceEnabled = true;

    /**
     * Every new instance copies the class-wide value at construction time; setPlatformSpecific can
     * override it until freeze is called.
     */
    private boolean platformSpecific = platformDefault;

    private boolean useCache = true;

    private boolean shared = false;

    private boolean collectStats = true;

    private boolean verbose = false;

    private boolean synchronous = false;

    private boolean trackOwners = false;

    private boolean frozen = false;

    public ProbeOptions setTraceEnabled(boolean traceEnabled) {
        checkNotFrozen();
        this.traceEnabled = traceEnabled;
        return this;
    }

    public ProbeOptions setPlatformSpecific(boolean platformSpecific) {
        checkNotFrozen();
        this.platformSpecific = platformSpecific;
        return this;
    }

    public ProbeOptions setUseCache(boolean useCache) {
        checkNotFrozen();
        this.useCache = useCache;
        return this;
    }

    public ProbeOptions setShared(boolean shared) {
        checkNotFrozen();
        this.shared = shared;
        return this;
    }

    public ProbeOptions setCollectStats(boolean collectStats) {
        checkNotFrozen();
        this.collectStats = collectStats;
        return this;
    }

    public ProbeOptions setVerbose(boolean verbose) {
        checkNotFrozen();
        this.verbose = verbose;
        return this;
    }

    public ProbeOptions setSynchronous(boolean synchronous) {
        checkNotFrozen();
        this.synchronous = synchronous;
        return this;
    }

    public ProbeOptions setTrackOwners(boolean trackOwners) {
        checkNotFrozen();
        this.trackOwners = trackOwners;
        return this;
    }

    public boolean getCollectStats() {
        return collectStats;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public boolean getSynchronous() {
        return synchronous;
    }

    public boolean getTrackOwners() {
        return trackOwners;
    }

    public boolean getTraceEnabled() {
        return traceEnabled;
    }

    public boolean getPlatformSpecific() {
        return platformSpecific;
    }

    public boolean getUseCache() {
        return useCache;
    }

    public boolean getShared() {
        return shared;
    }

    public ProbeOptions freeze() {
        this.frozen = true;
        return this;
    }

    private void checkNotFrozen() {
        if (this.frozen) {
            throw new UnsupportedOperationException("parameters are frozen");
        }
    }

}
