/*
 * Contract for a profiler that opens and closes control objects, builds timing payloads tagged
 * with an enum category, restarts timing and reports whether it is recording.
 */
package com.torrenex.agent.base.annotations;

public interface Profiler {

    void openControlObject(Object control, String name);

    void closeControlObject(Object control);

    TimingPayload createPayload(String name, Object value, Enum<?> category);

    TimingPayload createPayloadWithDeferredName(Object name, Enum<?> category);

    TimingPayload getOuterPayload();

    void restartTiming();

    void restartTimingAndLocation();

    boolean isRecording();
}
