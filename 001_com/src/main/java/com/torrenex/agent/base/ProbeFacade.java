/*
 * Entry points for instrumented code. Each passes a probe ID, the receiver's class, the receiver
 * and its arguments to ComplexityRecorder, and every failure goes to ErrorReporter instead of the
 * instrumented method.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.complexity.ComplexityRecorder;
import com.torrenex.agent.base.flags.ErrorReporter;

/**
 * ProbeFacade holds the public entry points for recording probe invocations.
 * The variants with up to five arguments forward directly to ComplexityRecorder.recordInvocation
 * without building an array; the array variant passes the arguments as an array.
 */
public class ProbeFacade {

    /**
     * Unused argument slots are passed as null to ComplexityRecorder.recordInvocation.
     */
    public static void fireProbe(int probeId, Class selfClass, Object self) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, null, null, null, null, null);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    /**
     * Each fixed-arity variant fills the argument slots from the left and passes null for the
     * rest, so a null argument and an absent one look alike to the recorder.
     */
    public static void fireProbeWithOne(int probeId, Class selfClass, Object self, Object arg0) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arg0, null, null, null, null);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    public static void fireProbeWithTwo(int probeId, Class selfClass, Object self, Object arg0, Object arg1) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arg0, arg1, null, null, null);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    public static void fireProbeWithThree(int probeId, Class selfClass, Object self, Object arg0, Object arg1, Object arg2) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arg0, arg1, arg2, null, null);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
            // Besides reporting, this variant and flushProbes also print the stack trace to
            // standard error.
            t.printStackTrace();
        }
    }

    public static void fireProbeWithFour(int probeId, Class selfClass, Object self, Object arg0, Object arg1, Object arg2, Object arg3) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arg0, arg1, arg2, arg3, null);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    public static void fireProbeWithFive(int probeId, Class selfClass, Object self, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        try {
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arg0, arg1, arg2, arg3, arg4);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    public static void fireProbeWithArray(int probeId, Class selfClass, Object self, Object[] arguments) {
        try {
            // Covers any argument count by passing the same array reference to the array overload
            // of recordInvocation.
            ComplexityRecorder.recordInvocation(probeId, selfClass, self, arguments);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    /**
     * Ends the current recording through ComplexityRecorder.endInvocation; a failure is reported
     * and printed, never thrown.
     */
    public static void flushProbes() {
        try {
            ComplexityRecorder.endInvocation();
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
            t.printStackTrace();
        }
    }
}
