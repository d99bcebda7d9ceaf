/*
 * Holds the thread's state for the HTTP client hooks: the current span, request timing data,
 * cached reflection handles and per-request flags. Apache HttpClient calls are routed through an
 * ApacheHttpAsyncReflector and OkHttp calls through the OkHttp3Hooks accessor. Most accessors
 * first call with fallback false. If that throws IllegalArgumentException, they call again with
 * fallback true, after getHooks has replaced the cached reflector from the class-loader-scoped
 * cache. Handles for addSystemHeader and the JDK requests field are looked up on first use and
 * kept for the life of this state.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.base.util.reflect.ClassLoaderScopedCache;
import com.torrenex.agent.base.util.reflect.FieldHandle;
import com.torrenex.agent.base.util.reflect.MethodHandle;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Execution context for the http hooks
 */
public class HookContext extends BaseInterceptor.ThreadState<OkHttp3Hooks> {
     public int counter;
     public SpanHandle context;
     public HttpUrlConnectionTracker.RequestSpan callback;
     public HttpUrlConnectionTracker.PendingRequest timingData;
     public MethodHandle setMethod;
     public MethodHandle addMethod;
     public MethodHandle findValueMethod;
     public MethodHandle headersBuilderMethod;
     public MethodHandle headersMapMethod;
     public FieldHandle responseCodeField;
     public FieldHandle reuseField;
     public FieldHandle requestsField;
     public MethodHandle addHeaderMethod;
     public HttpURLConnection connection;
     /**
      * Kept for the whole life of this state and handed out by getObjectCache. The list itself is
      * never replaced.
      */
     final NameList<Object> objectCache = new NameList<Object>();
     public String requestMethod;
     /**
      * Marks statusCode as not yet known. Being negative, it cannot be confused with a real HTTP
      * status or with the 0 that getStatusCode returns on failure.
      */
     public final static int NO_STATUS = -10;
     public int statusCode = NO_STATUS;
     public String hostName;
     public String requestPath;
     public MetricId requestHolder;
     public boolean bodyConsumed;
     public boolean closed;
     public boolean consumed;
     /** Hook into apache http implementation */
     private WeakReference<ApacheHttpAsyncReflector> cachedHooks = null;
     private WeakReference<Apache5Hooks> cachedReflection = null;
     /**
      * Identity of the Apache5AdviceContext whose Apache5Hooks is held in cachedReflection.
      */
     private int cachedIdentity;

     /** Hook into apache http5 implementation */
     public Apache5Hooks reflectionFor(Apache5AdviceContext instance) {
          // Get the identity just once, and cache it
          int identity = instance.getIdentity();
          // A matching identity returns the weakly held hooks without asking the instance again.
          // The result is null if the referent has been collected since.
          if (cachedIdentity == identity) {
               return (cachedReflection.get());
          }

          Apache5Hooks reflectionForInstance = instance.getReflectionHolder();
          cachedReflection = new WeakReference<Apache5Hooks>(reflectionForInstance);
          cachedIdentity = identity;
          return reflectionForInstance;
     }

     /**
      * Create or refresh the apache http hooks implementation
      */
     public ApacheHttpAsyncReflector getHooks(final Class type, final boolean trace) {
          // A trace (fallback) call always skips the cached reflector and goes back to
          // ClassLoaderScopedCache. A normal call reuses the cached one while it is still
          // reachable.
          if (((cachedHooks != null)) && (!trace)) {
               final ApacheHttpAsyncReflector c = cachedHooks.get();
               if (c != null) {
                    return (c);
               }
          }
          // The reflector is obtained from ClassLoaderScopedCache, which is offered a new instance
          // keyed by type. The weak reference is replaced on fallback calls too, so later
          // non-fallback calls use the refreshed reflector.
          cachedHooks = new WeakReference<ApacheHttpAsyncReflector>(ClassLoaderScopedCache.putIfAbsentPerThread(type, ApacheHttpAsyncReflector.class, new ApacheHttpAsyncReflector()));
          return (cachedHooks.get());
     }

     public HookContext(BaseInterceptor interceptor) {
          super(interceptor);
     }

     @Override
     protected OkHttp3Hooks newAccessor() {
          // Delegating to the protected createStrategy lets a subclass supply its own
          // OkHttp3Hooks.
          return createStrategy();
     }

     /**
      * Create the http strategy
      */
     protected OkHttp3Hooks createStrategy() {
          return new OkHttp3Hooks();
     }

     /**
      * Example: if the cached reflector's getRequestLine rejects the request with
      * IllegalArgumentException, getHooks(type, true) fetches a fresh reflector and the call is
      * repeated with fallback true. A second failure propagates.
      */
     public Object invokeRequest(final Class type, final Object request) {
          try {
               return getHooks(type, false).invokeGetRequestLine(false, request);
          }
          catch (IllegalArgumentException e) {
               return getHooks(type, true).invokeGetRequestLine(true, request);
          }
     }

     public NameList<Object> getObjectCache() {
          return objectCache;
     }

     /**
      * Returns the managed connection
      */
     public Object getResponse(final Class type, final Object entity) {
          ApacheHttpAsyncReflector hooks;
          Object responseHolder;
          try {
               hooks = getHooks(type, false);
               // The first step may fall back. The second step, getManagedConn, is always called
               // with fallback false on whichever reflector the first step ended with.
               responseHolder = hooks.getConnHolder(false, entity);
          }
          catch (IllegalArgumentException e) {
               // continue
               hooks = getHooks(type, true);
               responseHolder = hooks.getConnHolder(true, entity);
          }
          if (responseHolder != null) {
               return (hooks.getManagedConn(false, responseHolder));
          }
          return (null);
     }

     /**
      * Returns the managed connection managed entity
      */
     public Object getManagedEntity(final Class type, final Object entity) {
          ApacheHttpAsyncReflector hooks;
          Object managedEntity;
          // try the first strategy
          try {
               hooks = getHooks(type, false);
               managedEntity = hooks.getEntity(false, entity);
          }
          catch (IllegalArgumentException e) {
               // continue
               hooks = getHooks(type, true);
               managedEntity = hooks.getEntity(true, entity);
          }
          // Only an entity whose exact class name is BasicManagedEntity yields a connection.
          // Subclasses and any other entity give null.
          if ((managedEntity != null) && managedEntity.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
               return (hooks.getManagedConnAlt(false, managedEntity));
          }
          return (null);
     }

     /**
      * Set a header on the request that was captured earlier.
      */
     public void setHeader(final Class type, final Object request, final String name, final String value) {
          try {
               getHooks(type, false).invokeSetHeader(false, request, name, value);
          }
          catch (IllegalArgumentException e) {
               // retry with the fallback lookup
               getHooks(type, true).invokeSetHeader(true, request, name, value);
          }
     }

     /** Get the current request object */
     public Object getHeaders(final Class type, final Object object) {
          try {
               return getHooks(type, false).getCurrentRequest(false, object);
          }
          catch (IllegalArgumentException e) {
               // try again with the fallback lookup
               return getHooks(type, true).getCurrentRequest(true, object);
          }
     }

     /** Get the response status code */
     public int getStatusCode(final Class type, final Object object) {
          // Only IllegalArgumentException moves on to the fallback attempt; other exceptions from
          // this first call propagate. Any Throwable from the fallback attempt turns into 0.
          try {
               return getHooks(type, false).getStatusCode(false, type, object);
          }
          catch (IllegalArgumentException e) {
          }
          try {
               return getHooks(type, true).getStatusCode(true, type, object);
          }
          catch (Throwable t) {
               return 0;
          }
     }

     public Object getResponseBody(final Class type, final Object object) {
          try {
               // Same two-step pattern as getStatusCode. On a failed fallback the result is the
               // boxed Integer 0, not null.
               return getHooks(type, false).getResponseConsumer(false, type, object);
          }
          catch (IllegalArgumentException e) {
          }
          try {
               return getHooks(type, true).getResponseConsumer(true, type, object);
          }
          catch (Throwable t) {
               return 0;
          }
     }

     public Object getRequestBody(final Class type, final Object object) {
          try {
               // Reads the value through the reflector's getResponseConsumerByField, with the same
               // fallback and 0-on-failure pattern as getResponseBody.
               return getHooks(type, false).getResponseConsumerByField(false, type, object);
          }
          catch (IllegalArgumentException e) {
          }
          try {
               return getHooks(type, true).getResponseConsumerByField(true, type, object);
          }
          catch (Throwable t) {
               return 0;
          }
     }

     public Object getUrl(final Object object) {
          try {
               // OkHttp calls go through the per-thread OkHttp3Hooks given by accessorFor, with
               // the same retry on IllegalArgumentException as the Apache calls.
               return accessorFor(object, false).getUrl(false, object);
          }
          catch (IllegalArgumentException e) {
               return accessorFor(object, true).getUrl(true, object);
          }
     }

     /**
      * Returns the OkHttp response code.
      */
     public Object getResponseCode(final Object object) {
          try {
               return accessorFor(object, false).getResponseCode(false, object);
          }
          catch (IllegalArgumentException e) {
               return accessorFor(object, true).getResponseCode(true, object);
          }
     }

     /**
      * Call addSystemHeader on the request via reflection
      */
     public void addSystemHeader(final Object request, final String headerName, final String headerValue) {
          // The handle is looked up once from the first request's class and then used for every
          // later request, whatever its class.
          if (addHeaderMethod == null) {
               final Class type = request.getClass();
               addHeaderMethod = ReflectionUtil.findMethod(type, "addSystemHeader", String.class, String.class);
          }
          addHeaderMethod.invoke(request, headerName, headerValue);
     }

     /**
      * Get the 'requests' object
      */
     public Object getRequests(final HttpURLConnection connection) {
          if (requestsField == null) {
               try {
                    // Looks up the JDK's internal HttpURLConnection class by name. If it is
                    // absent, the error is reported once and a FieldHandle with no field is
                    // stored, so the lookup and the report are not repeated.
                    final Class type = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
                    requestsField = ReflectionUtil.findField(type, "requests");
               }
               catch (ClassNotFoundException e) {
                    ErrorReporter.handleError(e);
                    requestsField = new FieldHandle(null);
               }
          }
          return requestsField.get(connection);
     }
}
