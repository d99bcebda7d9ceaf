/*
 * Wraps Apache HttpClient 5 async objects (response consumer, request producer, request channel
 * and exchange) in generated proxy classes, and reads request path, URI, method, response code and
 * an execRuntime field by reflection. Each create method keeps one proxy factory and rebuilds it
 * only when asked to wrap a different class. Each reflective method is looked up on its first call
 * and reused afterwards, so one instance assumes it keeps seeing the same request and response
 * types.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;
import com.torrenex.agent.base.util.reflect.ClassMatcher;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * HookContext obtains an instance through Apache5AdviceContext.getReflectionHolder in
 * reflectionFor, so the lookups cached here are shared by whoever holds that advice context.
 */
public class Apache5Hooks extends ReflectiveLookup {
     /**
      * Each factory field is a one-entry cache holding the factory for the last wrapped class
      * only. Alternating between two classes therefore rebuilds the factory on every call.
      */
     private ListenerFactory responseConsumerCache;
     private ListenerFactory requestProducerCache;
     private ListenerFactory requestChannelCache;
     private ListenerFactory exchangeCache;
     /**
      * The Method and Field fields start at the unset marker. The first call replaces the marker
      * with whatever the lookup returned, and the lookup is never repeated after that.
      */
     private Method pathMethod = unsetMethod;
     private Method uriMethod = unsetMethod;
     private Method httpMethodMethod = unsetMethod;
     private Method statusCodeMethod = unsetMethod;
     private Field execRuntimeField = unsetField;

     /**
      * Wrap the response consumer in a proxy
      */
     public InstrumentedObject createResponseConsumer(Object inner, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          ListenerFactory cache = responseConsumerCache;
          // The class comparison is by identity, so a class with the same name from another class
          // loader also causes a rebuild.
          if ((cache == null) || (cache.getWrappedClass() != type)) {
               // Like createExchange, this passes MUTABLE as the last option, where the request
               // producer and request channel pass NONE.
               cache = ProxyClassFactory.createFactory(type, "com/perfino/agent/base/callee/Apache5HttpAsyncResponseConsumer", false, ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.MUTABLE);
               responseConsumerCache = cache;
          }
          // The proxy is created around inner with no callback, no URL and 0. The OkHttp event
          // listener proxy is the only one that receives a callback and URL.
          return cache.create(inner, null, null, 0);
     }

     /**
      * Wrap the request producer in a proxy
      */
     public InstrumentedObject createRequestProducer(Object inner, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          ListenerFactory cache = requestProducerCache;
          if ((cache == null) || (cache.getWrappedClass() != type)) {
               cache = ProxyClassFactory.createFactory(type, "com/perfino/agent/base/callee/Apache5HttpAsyncRequestProducer", false, ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.NONE);
               requestProducerCache = cache;
          }
          return cache.create(inner, null, null, 0);
     }

     /**
      * Wrap the request channel in a proxy
      */
     public InstrumentedObject createRequestChannel(Object inner, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          ListenerFactory cache = requestChannelCache;
          if ((cache == null) || (cache.getWrappedClass() != type)) {
               cache = ProxyClassFactory.createFactory(type, "com/perfino/agent/base/callee/Apache5RequestChannel", false, ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.NONE);
               requestChannelCache = cache;
          }
          return cache.create(inner, null, null, 0);
     }

     /**
      * Wrap the exchange in a proxy
      */
     public InstrumentedObject createExchange(Object inner, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
          ListenerFactory cache = exchangeCache;
          if ((cache == null) || (cache.getWrappedClass() != type)) {
               cache = ProxyClassFactory.createFactory(type, "com/perfino/agent/base/callee/Apache5Exchange", false, ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.MUTABLE);
               exchangeCache = cache;
          }
          return cache.create(inner, null, null, 0);
     }

     public Object invokeExecRuntime(Object object) {
          // The stored field is handed back to resolveField on every call and its result is kept.
          // object must be non-null because getClass() is called on it.
          execRuntimeField = resolveField(execRuntimeField, object.getClass(), "execRuntime");
          return getFieldValue(false, execRuntimeField, object);
     }

     public Object getRequestPath(Object object) {
          if (pathMethod == unsetMethod) {
               // getPath is taken from the HttpRequest type when findClass locates it through the
               // object's class, and from the object's own class otherwise. The first Method found
               // is then used for every later request object.
               ClassMatcher requestClassInfo = ReflectionUtil.findClass(object.getClass(), "org.apache.hc.core5.http.HttpRequest");
               pathMethod = ReflectionUtil.findMethod((requestClassInfo.type != null) ? requestClassInfo.type : object.getClass(), "getPath").method;
          }
          return (invokeMethod(false, pathMethod, object));
     }

     public Object getRequestUri(Object object) {
          if (uriMethod == unsetMethod) {
               ClassMatcher requestClassInfo = ReflectionUtil.findClass(object.getClass(), "org.apache.hc.core5.http.HttpRequest");
               uriMethod = ReflectionUtil.findMethod((requestClassInfo.type != null) ? requestClassInfo.type : object.getClass(), "getUri").method;
          }
          return (invokeMethod(false, uriMethod, object));
     }

     public String getRequestMethod(Object object) {
          if (httpMethodMethod == unsetMethod) {
               ClassMatcher requestClassInfo = ReflectionUtil.findClass(object.getClass(), "org.apache.hc.core5.http.HttpRequest");
               httpMethodMethod = ReflectionUtil.findMethod((requestClassInfo.type != null) ? requestClassInfo.type : object.getClass(), "getMethod").method;
          }
          // The invoke result is cast to String, so a null result stays null.
          return (String) (invokeMethod(false, httpMethodMethod, object));
     }

     /**
      * Returns 0 when object is null or when getCode does not yield an Integer, for example when
      * the invocation gives back null.
      */
     public int getResponseCode(Class type, Object object) {
          if (object != null) {
               // Get the response code, typically via the HttpResponse.getCode() method
               if (statusCodeMethod == unsetMethod) {
                    // Unlike the request getters, the search starts from the type argument and not
                    // the object's class. The object's class is used only when HttpResponse is not
                    // found.
                    ClassMatcher classInfo = ReflectionUtil.findClass(type, "org.apache.hc.core5.http.HttpResponse");
                    statusCodeMethod = ReflectionUtil.findMethod((classInfo.type != null) ? classInfo.type : object.getClass(), "getCode").method;
               }
               Object r = invokeMethod(false, statusCodeMethod, object);
               if (r instanceof Integer) {
                    return (((Integer) r)).intValue();
               }
          }
          return 0;
     }
}
