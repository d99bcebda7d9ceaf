/*
 * Accesses Netty HTTP/2 state passed as plain Objects. It wraps frame listeners, looks up streams
 * by id, attaches wrappers and per-stream properties, and reads path, status and method from
 * headers. Lookups that can fail return null.
 */
package com.torrenex.agent.base.netty.intercept;

import com.torrenex.agent.base.shared.proxy.InstrumentedObject;

import org.jetbrains.annotations.Nullable;

public interface Http2Accessor extends MessageAccessor {

    void wrapFrameListener(Object messageInstrumentor, Object tunnelNs, Object listenerObject, boolean header);

    @Nullable
    Object getStream(InstrumentedObject listener, int id);

    void setWrapperAttribute(Object info, InstrumentedObject wrapListener);

    @Nullable
    InstrumentedObject getWrapperFromContext(Object tunnelNs);

    void setProperty(InstrumentedObject stream, Object attrKey, Object attr1);

    @Nullable
    Object getProperty(InstrumentedObject stream, Object attrKey);

    @Nullable
    CharSequence getPath(Object headers);

    @Nullable
    CharSequence getStatus(Object headers);

    String getMethod(Object headers);
}
