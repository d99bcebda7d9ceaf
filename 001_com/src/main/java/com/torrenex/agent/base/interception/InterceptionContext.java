/*
 * Extends the base context with span handling: spans are started by name, pushed, popped and read
 * as the current one, and payloads are built from a span in plain, named or indexed form. It also
 * answers tracing and matching checks and describes arguments.
 */
package com.torrenex.agent.base.interception;

public interface InterceptionContext extends BaseContext {

    Span startSpan(String name);

    Span startSpanWithValue(String name, Object value);

    boolean isTraced(Class expectedType, String category);

    boolean matches(String detail, String producer, String category, String expectedMake);

    void pushSpan(Span span);

    void popSpan(Span span);

    Span currentSpan();

    boolean isRecording();

    Arguments createPayload(Span span, Object value);

    Arguments createNamedPayload(Span span, Object value);

    Arguments createIndexedPayload(Span span, int index, Object value);

    void setArgument(Object value, int position);

    String describe(Object arg);
}
