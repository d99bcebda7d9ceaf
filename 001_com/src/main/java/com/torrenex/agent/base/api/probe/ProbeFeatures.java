/*
 * Holds eight independent feature switches that are set through chained setters, each returning
 * this, and read through matching getters. Instances are passed to ProbeControl.setFeature and
 * setFeatureOption. Each preset turns on exactly one switch, except NONE, which turns on none. The
 * presets are frozen during class initialization, so calling a setter on one throws. To enable
 * several switches, build a new instance, e.g. new
 * ProbeFeatures().setArguments(true).setCaller(true).
 */
package com.torrenex.agent.base.api.probe;

/**
 * ProbeFeatures selects additional features for the recording. All features are disabled by default. An instance
 * can no longer be changed after {@link #freeze()} has been called.
 * 
 * @see ProbeControl#setFeature(boolean, ProbeFeatures)
 */
public class ProbeFeatures {

    /**
     * The presets are shared by every caller; freezing them keeps one caller from changing what
     * another receives.
     */
    public static final ProbeFeatures NONE = new ProbeFeatures().freeze();

    public static final ProbeFeatures ARGUMENTS = new ProbeFeatures().setArguments(true).freeze();

    public static final ProbeFeatures RETURN_VALUE = new ProbeFeatures().setReturnValue(true).freeze();

    public static final ProbeFeatures CALLER = new ProbeFeatures().setCaller(true).freeze();

    public static final ProbeFeatures EXCEPTION = new ProbeFeatures().setException(true).freeze();

    public static final ProbeFeatures STACK_TRACE = new ProbeFeatures().setStackTrace(true).freeze();

    public static final ProbeFeatures THREADS = new ProbeFeatures().setThreads(true).freeze();

    public static final ProbeFeatures MEMORY = new ProbeFeatures().setMemory(true).freeze();

    public static final ProbeFeatures GC = new ProbeFeatures().setGc(true).freeze();

    private boolean arguments = false;

    private boolean returnValue = false;

    private boolean caller = false;

    private boolean exception = false;

    private boolean stackTrace = false;

    private boolean threads = false;

    private boolean memory = false;

    private boolean gc = false;

    /**
     * Only freeze sets this, and nothing clears it, so a frozen instance stays read-only for the
     * rest of its life.
     */
    private boolean frozen = false;

    public ProbeFeatures setArguments(boolean arguments) {
        checkNotFrozen();
        this.arguments = arguments;
        return this;
    }

    public ProbeFeatures setReturnValue(boolean returnValue) {
        checkNotFrozen();
        this.returnValue = returnValue;
        return this;
    }

    public ProbeFeatures setCaller(boolean caller) {
        checkNotFrozen();
        this.caller = caller;
        return this;
    }

    public ProbeFeatures setException(boolean exception) {
        checkNotFrozen();
        this.exception = exception;
        return this;
    }

    public ProbeFeatures setStackTrace(boolean stacktrace) {
        checkNotFrozen();
        this.stackTrace = stacktrace;
        return this;
    }

    public ProbeFeatures setMemory(boolean memory) {
        checkNotFrozen();
        this.memory = memory;
        return this;
    }

    public ProbeFeatures setThreads(boolean threads) {
        checkNotFrozen();
        this.threads = threads;
        return this;
    }

    public ProbeFeatures setGc(boolean gc) {
        checkNotFrozen();
        this.gc = gc;
        return this;
    }

    public boolean getArguments() {
        return arguments;
    }

    public boolean getReturnValue() {
        return returnValue;
    }

    public boolean getCaller() {
        return caller;
    }

    public boolean getException() {
        return exception;
    }

    public boolean getThreads() {
        return threads;
    }

    public boolean getMemory() {
        return memory;
    }

    public boolean getStackTrace() {
        return stackTrace;
    }

    public boolean getGc() {
        return gc;
    }

    /**
     * Returning this lets freeze end a setter chain, as the presets do. Calling it again has no
     * further effect.
     */
    public ProbeFeatures freeze() {
        this.frozen = true;
        return this;
    }

    /**
     * Every setter calls this before assigning, so a rejected call leaves the old value in place.
     */
    private void checkNotFrozen() {
        if (this.frozen) {
            throw new UnsupportedOperationException("parameters are frozen");
        }
    }

}
