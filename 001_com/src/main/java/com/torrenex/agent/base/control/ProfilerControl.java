/*
 * Control surface for a profiler that covers its lifecycle, its recording, activity and output
 * switches, depth and count limits, and a set of named targets that can be registered, removed and
 * looked up.
 */
package com.torrenex.agent.base.control;

public interface ProfilerControl {

    void setRecording(boolean enabled);

    void start();

    void setActive(boolean active);

    void stop();

    void begin(String selection);

    /**
     * Sets four flags in one call, so argument order matters: verbose, enabled, active, recording.
     */
    void configure(boolean verbose, boolean enabled, boolean active, boolean recording);

    void flush();

    void reset();

    String resolve(String selection);

    void dump();

    void shutdown();

    void init();

    void clearState();

    void log(String message);

    /**
     * The only method here that declares an exception; IllegalArgumentException is unchecked, so
     * callers are not forced to catch it.
     */
    void setOutput(boolean verbose, String mode) throws IllegalArgumentException;

    void setVerbose(boolean enabled);

    void pause();

    void resume();

    void detach();

    void setLimits(int depth, int count);

    void attach();

    void refresh();

    void registerTarget(String name, boolean include, boolean verbose);

    void removeTarget(String name);

    String lookup(String name);
}
