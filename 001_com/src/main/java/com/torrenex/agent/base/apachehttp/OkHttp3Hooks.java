/*
 * Reflective helper for OkHttp 3. It replaces a call's event listener with a generated proxy that
 * reports to a request span, reads URL, method and response code, rebuilds a request with one
 * extra header, and builds HTTP/2 header objects. Each field, method or constructor is looked up
 * once, from the class at hand the first time it is needed, and then reused. The fallback flag is
 * passed through to the ReflectiveLookup helpers. HookContext creates one instance per thread
 * state through newAccessor.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;
import com.torrenex.agent.base.util.reflect.ClassMatcher;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

class OkHttp3Hooks extends ReflectiveLookup {
     private Field callEventListenerField = unsetField;
     private Field eventListenerField = unsetField;
     private Field wrapperField = unsetField;
     private Method urlMethod = unsetMethod;
     private Method methodMethod = unsetMethod;
     private Method responseCodeMethod = unsetMethod;
     private Method newBuilderMethod = unsetMethod;
     private Method addHeaderMethod = unsetMethod;
     private Method buildMethod = unsetMethod;
     private ListenerFactory proxyCache;
     private Class codecClass;
     private Constructor codecConstructor = unsetConstructor;
     /**
      * Starts at the unset marker. After the first lookup, null means the OkHttp EventListener
      * class is unusable, either absent or not public, and injection is skipped from then on.
      */
     private Class eventListenerClass = unsetClass;

     public void injectEventListener(final boolean fallback, final Object object, Class type, final HttpUrlConnectionTracker.RequestSpan callback, final String URL) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          if (eventListenerClass == unsetClass) {
               final ClassMatcher eventListenerClazz = ReflectionUtil.findClass(type, "okhttp3.EventListener");
               eventListenerClass = eventListenerClazz.type;
               // A non-public EventListener is treated the same as a missing one.
               if ((eventListenerClass != null) && !(Modifier.isPublic(eventListenerClass.getModifiers()))) {
                    eventListenerClass = null;
               }
          }
          if (eventListenerClass != null) {
               if (wrapperField == unsetField) {
                    // When given a Kotlin companion class, the lookup switches to RealCall, found
                    // through it, before searching for the transmitter field.
                    if (type.getName().endsWith("$Companion")) {
                         type = ReflectionUtil.findClass(type, "okhttp3.RealCall").type;
                    }
                    // The result of this one lookup fixes the layout for all later calls. Either
                    // the listener lives inside the transmitter object, or, when the field is
                    // null, directly on the call.
                    wrapperField = ReflectionUtil.findField(type, "transmitter").field;
               }
               if (wrapperField != null) {
                    final Object wrapper = wrapperField.get(object);
                    if (wrapper != null) {
                         if (eventListenerField == unsetField) {
                              // Looked up from the first transmitter's class and reused for every
                              // later transmitter.
                              eventListenerField = ReflectionUtil.findField(wrapper.getClass(), "eventListener").field;
                         }
                         if (eventListenerField != null) {
                              final Object eventListener = getFieldValue(fallback, eventListenerField, wrapper);
                              if (eventListener != null) {
                                   // The proxy is built around the existing listener and written
                                   // back into the same field. A null listener is left as it is.
                                   eventListenerField.set(wrapper, createEventListener(eventListener, eventListenerClass, callback, URL));
                              }
                         }
                    }
               }
               else {
                    // No transmitter field, the listener is held by the call itself
                    if (callEventListenerField == unsetField) {
                         // Looked up from type, which by now may have been switched to RealCall.
                         callEventListenerField = ReflectionUtil.findField(type, "eventListener").field;
                    }
                    if (callEventListenerField != null) {
                         final Object eventListener = getFieldValue(fallback, callEventListenerField, object);
                         if (eventListener != null) {
                              callEventListenerField.set(object, createEventListener(eventListener, eventListenerClass, callback, URL));
                         }
                    }
               }
          }
     }

     public Object createEventListener(final Object inner, final Class type, final HttpUrlConnectionTracker.RequestSpan callback, final String URL) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          ListenerFactory cache = this.proxyCache;
          // Rebuilt only when no factory exists yet or the listener class differs, compared by
          // identity.
          if ((cache == null) || (cache.getWrappedClass() != type)) {
               cache = ProxyClassFactory.createFactory(type, "com/perfino/agent/base/callee/OkHttp3EventListener", false, ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE,
                          ProxyClassFactory.ProxyOption.MUTABLE);
               this.proxyCache = cache;
          }
          // Unlike the Apache 5 proxies, this one receives the request span callback and the URL.
          return (cache.create(inner, callback, URL, 0));
     }

     public Object getUrl(final boolean fallback, final Object object) {
          if (urlMethod == unsetMethod) {
               // Resolved on the first object's class and then used for every later object.
               // getMethod and getResponseCode follow the same rule.
               urlMethod = ReflectionUtil.findMethod(object.getClass(), "url").method;
          }
          return (invokeMethod(fallback, urlMethod, object));
     }

     public Object getMethod(final boolean fallback, final Object object) {
          if (methodMethod == unsetMethod) {
               methodMethod = ReflectionUtil.findMethod(object.getClass(), "method").method;
          }
          return (invokeMethod(fallback, methodMethod, object));
     }

     public Object getResponseCode(final boolean fallback, final Object object) {
          if (responseCodeMethod == unsetMethod) {
               responseCodeMethod = ReflectionUtil.findMethod(object.getClass(), "code").method;
          }
          return (invokeMethod(fallback, responseCodeMethod, object));
     }

     /**
      * Rebuilds the request as newBuilder().add(requestId, encoded callpath).build(), so requestId
      * is the header name. The original object is returned when the builder or the built request
      * is null.
      */
     public Object addHeaders(final boolean fallback, final Object object, final Class type, final String requestId, final MetricId callpathId) {
          if (newBuilderMethod == unsetMethod) {
               // newBuilder is looked up on type, while add and build are looked up on the runtime
               // class of the builder.
               newBuilderMethod = ReflectionUtil.findMethod(type, "newBuilder").method;
          }
          Object builder = invokeMethod(fallback, newBuilderMethod, object);
          if (builder != null) {
               if (addHeaderMethod == unsetMethod) {
                    addHeaderMethod = ReflectionUtil.findMethod(builder.getClass(), "add", String.class, String.class).method;
               }
               // The value returned by add is discarded, and build is then called on the same
               // builder.
               invokeMethodWithArgs(fallback, addHeaderMethod, builder, requestId, callpathId.toEncodedString());
               if (buildMethod == unsetMethod) {
                    buildMethod = ReflectionUtil.findMethod(builder.getClass(), "build").method;
               }
               Object result = invokeMethod(fallback, buildMethod, builder);
               if (result != null) {
                    return (result);
               }
          }
          return (object);
     }

     public Object newHttp2Header(final boolean fallback, final List headers, final Class type, final String requestId, final MetricId callpathId) {
          // The first call records type as the codec class and resolves the two-String constructor
          // of the HTTP/2 Header class. If that class is not found, the constructor is set to
          // null, which disables every later call.
          if (codecConstructor == unsetConstructor) {
               codecClass = type;
               Class headerType = ReflectionUtil.findClass(type, "okhttp3.internal.http2.Header").type;
               if (headerType != null) {
                    codecConstructor = ReflectionUtil.findConstructor(headerType, String.class, String.class).constructor;
               }
               else {
                    codecConstructor = null;
               }
          }
          if (codecConstructor != null) {
               // A call for a different codec class returns null on fallback. Otherwise it throws
               // IllegalArgumentException, the exception HookContext catches before retrying with
               // fallback true.
               if (codecClass != type) {
                    if (fallback) {
                         return (null);
                    }
                    throw new IllegalArgumentException("codec class does not match");
               }
               try {
                    // The header is created as Header(requestId, encoded callpath). Any failure
                    // while constructing it is swallowed and yields null.
                    return (codecConstructor.newInstance(requestId, callpathId.toEncodedString()));
               }
               catch (Throwable t) {
                    // ignore;
               }
          }
          return (null);
     }
}
