/*
 * Span that also reports whether it is recording and holds a current transaction, possibly null,
 * which is set together with a boolean flag.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.sampling.Transaction;

import org.jetbrains.annotations.Nullable;

public interface Recorder extends Span
{
    boolean isRecording();

    void setCurrent(Transaction t, boolean b);

    @Nullable Transaction getCurrent();
}
