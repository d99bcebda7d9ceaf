/*
 * Looks up Netty HTTP/2 and attribute classes by name once, in the constructor, and caches the
 * reflective fields, methods and attribute keys. It uses them to read request data from
 * Http2Headers, per-stream properties from Http2Stream and channel attributes from an
 * AttributeMap. wrapFrameListener swaps a decoder's frame listener for a generated proxy, and
 * setWrapperAttribute and getWrapperFromContext store and fetch that proxy through a channel
 * attribute. A failed lookup is reported and leaves that handle and every later one null. The
 * reflective accessors check their handle first, fall back to null (or to "GET" for the method
 * name) and report any exception raised while invoking.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.api.probe.ProbeDescriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;
import com.torrenex.agent.base.netty.intercept.Http2Accessor;
import com.torrenex.agent.base.netty.intercept.MessageAccessor;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class NettyHttp2LoaderContextImpl implements Http2Accessor {
    /**
     * Name of the channel attribute that holds the wrapped frame listener; the HTTP/1 attribute
     * key is built from a separate literal in the constructor.
     */
    private static final String ATTRIBUTE_NAME_FRAME_LISTENER = "__ejt_zendeno_frame_listener";

    public static final NettyHttp2LoaderContextImpl INSTANCE = new NettyHttp2LoaderContextImpl();

    /**
     * Null when Http2FrameListener is absent, is not an interface, or any earlier lookup failed;
     * wrapFrameListener then does nothing.
     */
    @Nullable
    private final ListenerFactory frameListenerFactory;
    private final Field listenerField;
    private final Method connectionMethod;
    private final Method isServerMethod;
    private final Method newKeyMethod;
    private final Method streamMethod;
    private final Method getPropertyMethod;
    private final Method setPropertyMethod;
    private final Object attributeKeyListener;

    private final Object attributeKeyHttp1;

    private final Method attrMethod;

    private final Method pathMethod;
    private final Method methodMethod;
    private final Method statusMethod;
    private final Method getMethod;

    /**
     * Used for connections whose isServer returns false; its proxies get a null property key.
     */
    private final ListenerFactory frameListenerFactoryClient;

    public NettyHttp2LoaderContextImpl() {
        ListenerFactory frameListenerFactory = null;
        ListenerFactory frameListenerFactoryClient = null;
        Field listenerField = null;
        Method connectionMethod = null;
        Method newKeyMethod = null;
        Method isServerMethod = null;
        Method streamMethod = null;
        Method getPropertyMethod = null;
        Method setPropertyMethod = null;
        Object attributeKeyListener = null;
        Object attributeKeyHttp1 = null;
        Method attrMethod = null;

        Method pathMethod = null;
        Method methodMethod = null;
        Method statusMethod = null;
        Method getMethod = null;

        // The order matters: the factories are created last, so a non-null frameListenerFactory
        // means that connectionMethod, isServerMethod, newKeyMethod and listenerField were all
        // resolved before wrapFrameListener relies on them.
        try {
            Class<?> decoderClass = Class.forName("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder");
            // wrapFrameListener writes this field directly, so it is made accessible here.
            listenerField = ReflectionUtil.makeAccessible(decoderClass.getDeclaredField("listener"));
            connectionMethod = decoderClass.getMethod("connection");

            Class<?> connectionClass = Class.forName("io.netty.handler.codec.http2.Http2Connection");
            newKeyMethod = connectionClass.getMethod("newKey");
            isServerMethod = connectionClass.getMethod("isServer");
            streamMethod = connectionClass.getMethod("stream", int.class);
            Class<?> propertyKeyClass = Class.forName("io.netty.handler.codec.http2.Http2Connection$PropertyKey");
            Class<?> streamClass = Class.forName("io.netty.handler.codec.http2.Http2Stream");
            getPropertyMethod = streamClass.getMethod("getProperty", propertyKeyClass);
            setPropertyMethod = streamClass.getMethod("setProperty", propertyKeyClass, Object.class);
            Class<?> attrKeyClass = Class.forName("io.netty.util.AttributeKey");
            attributeKeyListener = NettyHelper.getAttributeKey(attrKeyClass, ATTRIBUTE_NAME_FRAME_LISTENER);
            attributeKeyHttp1 = NettyHelper.getAttributeKey(attrKeyClass, "__ejt_zendeno_id");

            Class<?> headerClass = Class.forName("io.netty.handler.codec.http2.Http2Headers");
            pathMethod = headerClass.getMethod("path");
            methodMethod = headerClass.getMethod("method");
            statusMethod = headerClass.getMethod("status");
            getMethod = headerClass.getMethod("get", Object.class);

            Class<?> attributeMapClass = Class.forName("io.netty.util.AttributeMap");
            // findMethod returns a holder whose method can be null; throwing skips the factory
            // creation below, so no listener gets wrapped unless attributes can be read.
            attrMethod = ReflectionUtil.findMethod(attributeMapClass, "attr", attrKeyClass).method;
            if (attrMethod == null) {
                throw new RuntimeException("attr method not found");
            }

            Class<?> frameListenerClass = Class.forName("io.netty.handler.codec.http2.Http2FrameListener");
            // Proxies can only be generated for an interface; otherwise both factories stay null.
            if (frameListenerClass.isInterface()) {
                frameListenerFactory = ProxyClassFactory.createFactory(frameListenerClass,
                    "com/perfino/agent/base/callee/NettyHttp2FrameListener",
                    true, ProxyClassFactory.ProxyOption.FINAL, ProxyClassFactory.ProxyOption.MUTABLE,
                    ProxyClassFactory.ProxyOption.FINAL);
                frameListenerFactoryClient = ProxyClassFactory.createFactory(frameListenerClass,
                    "com/perfino/agent/base/callee/NettyHttp2FrameListenerClient",
                    true, ProxyClassFactory.ProxyOption.FINAL, ProxyClassFactory.ProxyOption.NONE,
                    ProxyClassFactory.ProxyOption.NONE);
            }
        } catch (Throwable t) {
            // The error is only reported, so the constructor still completes and INSTANCE exists
            // with whatever handles were resolved.
            ErrorReporter.handleError(t);
        }

        this.listenerField = listenerField;
        this.connectionMethod = connectionMethod;
        this.newKeyMethod = newKeyMethod;
        this.isServerMethod = isServerMethod;
        this.streamMethod = streamMethod;
        this.getPropertyMethod = getPropertyMethod;
        this.setPropertyMethod = setPropertyMethod;
        this.attributeKeyListener = attributeKeyListener;
        this.attributeKeyHttp1 = attributeKeyHttp1;
        this.attrMethod = attrMethod;

        this.pathMethod = pathMethod;
        this.methodMethod = methodMethod;
        this.statusMethod = statusMethod;
        this.getMethod = getMethod;

        this.frameListenerFactoryClient = frameListenerFactoryClient;
        this.frameListenerFactory = frameListenerFactory;
    }

    @Override
    public void setProperty(InstrumentedObject streamHandler, Object stream, Object value) {
        try {
            if (setPropertyMethod != null) {
                // The handler's data object serves as the stream property key; without
                // setPropertyMethod the value is dropped without notice.
                setPropertyMethod.invoke(stream, streamHandler.__ejt_getData(), value);
            }
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
    }

    @Override
    @Nullable
    public Object getProperty(InstrumentedObject streamHandler, Object stream) {
        try {
            if (getPropertyMethod == null) {
                return null;
            }
            // This uses the same key as setProperty, so a value stored for the same handler and
            // stream is read back here.
            return getPropertyMethod.invoke(stream, streamHandler.__ejt_getData());
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    @Nullable
    public CharSequence getPath(Object context) {
        try {
            if (pathMethod == null) {
                return null;
            }
            return (CharSequence) pathMethod.invoke(context, ReflectiveLookup.NO_ARGS);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    public String getMethod(Object context) {
        try {
            if (methodMethod == null) {
                // "GET" is the fallback in three cases: lookup missing, null result, or a failed
                // invocation.
                return "GET";
            }
            Object result = methodMethod.invoke(context, ReflectiveLookup.NO_ARGS);
            if (result == null) {
                return "GET";
            }
            return result.toString();
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return "GET";
    }


    @Override
    public @Nullable String getHeader(Object context, Object[] args) {
        try {
            if (getMethod == null) {
                return null;
            }
            // args become the call arguments, so they must hold exactly one header name for
            // get(Object); a wrong count throws, which is reported and yields null.
            CharSequence result = (CharSequence) getMethod.invoke(context, args);
            return result == null ? null : result.toString();
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    @Nullable
    public CharSequence getStatus(Object context) {
        try {
            if (statusMethod == null) {
                return null;
            }
            return (CharSequence) statusMethod.invoke(context, ReflectiveLookup.NO_ARGS);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    @Nullable
    public Object getStream(InstrumentedObject streamHandler, int id) {
        try {
            if (streamMethod == null) {
                return null;
            }
            // The stream id is looked up on the handler's payload, which must be an
            // Http2Connection for the call to succeed.
            return streamMethod.invoke(streamHandler.__ejt_getPayload(), id);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    public @Nullable AtomicReference getAttributeHttp1(Object attrMap) {
        return getAttribute(attrMap, attributeKeyHttp1);
    }

    @Nullable
    private AtomicReference getAttributeListener(Object attrMap) {
        return getAttribute(attrMap, attributeKeyListener);
    }

    @Nullable
    private AtomicReference getAttribute(Object attrMap, Object key) {
        try {
            if (attrMethod == null) {
                return null;
            }
            // The cast assumes the returned attribute object is an AtomicReference; otherwise the
            // ClassCastException is reported and null is returned.
            return (AtomicReference) attrMethod.invoke(attrMap, key);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    public void wrapFrameListener(Object attrMap, Object frameDecoder, Object listener, boolean client) {
        if (frameListenerFactory != null) {
            try {
                // Steps: fetch the decoder's connection, choose the proxy factory by isServer,
                // then overwrite the decoder's listener field with the proxy.
                Object connection = connectionMethod.invoke(frameDecoder, ReflectiveLookup.NO_ARGS);
                InstrumentedObject result;
                // server connections get a fresh property key for per-stream data
                if (Boolean.TRUE.equals(isServerMethod.invoke(connection, ReflectiveLookup.NO_ARGS))) {
                    Object key = newKeyMethod.invoke(connection, ReflectiveLookup.NO_ARGS);
                    result = frameListenerFactory.create(listener, connection, key, 0);
                    // The wrapper is published to the channel attribute only when client is true,
                    // and never for proxies from the client factory.
                    if (client) {
                        setWrapperAttribute(attrMap, result);
                    }
                } else {
                    result = frameListenerFactoryClient.create(listener, connection, null, 0);
                }
                // Once the field holds the proxy, later frames reach the original listener through
                // it; a failure earlier in this block leaves the original listener in place.
                listenerField.set(frameDecoder, result);
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
            }
        }
    }

    @Override
    public void setWrapperAttribute(Object attrMap, InstrumentedObject result) {
        // The flag is set on the wrapper even when the attribute cannot be obtained.
        result.__ejt_setData2(Boolean.TRUE);
        AtomicReference attribute = getAttributeListener(attrMap);
        if (attribute != null) {
            attribute.set(result);
        }
    }

    @Override
    @Nullable
    public InstrumentedObject getWrapperFromContext(Object attrMap) {
        AtomicReference attribute = getAttributeListener(attrMap);
        if (attribute != null) {
            // This returns null if nothing was stored yet.
            return (InstrumentedObject) attribute.get();
        }
        return null;
    }

    @Override
    public ProbeDescriptor getRequestObject(MessageAccessor.PathResolver resolver, Object arg, Object context, String path) {
        // context is not used; the resolver receives this accessor so it can call back into the
        // header readers.
        return resolver.createFromHttp2(this, arg, path);
    }

    @Override
    public Object getHeaderObject(Object context) {
        // For HTTP/2 the context passed in is already the headers object.
        return context;
    }
}
