/*
 * Reads Netty HTTP/1 request and response objects through reflection. The constructor resolves the
 * codec classes, the accessor methods and the id attribute key once for the shared INSTANCE,
 * trying newer method names such as uri before older ones such as getUri. If HttpRequest is
 * missing, or any later lookup fails, the remaining fields stay null. Each accessor checks the
 * field it needs and falls back to null, 0, false or GET, reporting reflective failures to
 * ErrorReporter instead of throwing.
 */
package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.netty.intercept.Http1Accessor;
import com.torrenex.agent.base.netty.intercept.MessageAccessor;
import com.torrenex.agent.base.api.probe.ProbeDescriptor;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation class of the {@link Http1Accessor} interface.
 */
@SuppressWarnings("nullness")
public class NettyHttp1LoaderContextImpl implements Http1Accessor {

    public static final NettyHttp1LoaderContextImpl INSTANCE = new NettyHttp1LoaderContextImpl();

    /**
     * Assigned once from the constructor's locals; a field stays null when its lookup was never
     * reached.
     */
    private final Class requestClass;
    private final Class lastHttpContentClass;
    private final Class httpResponseClass;
    private final Object attributeKey;
    private final Method uriMethod;
    private final Method attrMethod;
    private final Method statusMethod;
    private final Method codeMethod;
    private final Method methodMethod;
    private final Method headersMethod;
    private final Method getHeaderValueMethod;

    public NettyHttp1LoaderContextImpl() {
        Class request = null;
        Class lastContent = null;
        Class response = null;
        Object key = null;
        Method uri = null;
        Method attr = null;
        Method status = null;
        Method code = null;
        Method method = null;
        Method headers = null;
        Method getHeader = null;
        try {
            request = Class.forName("io.netty.handler.codec.http.HttpRequest");
        } catch (Throwable t) {
            // Netty HTTP codec not available
        }
        // Without HttpRequest nothing else is looked up, so every accessor takes its fallback
        // path.
        if (request != null) {
            try {
                lastContent = Class.forName("io.netty.handler.codec.http.LastHttpContent");
                response = Class.forName("io.netty.handler.codec.http.HttpResponse");
                // Lookups run in sequence, so a failure keeps the values found before it and
                // leaves later ones null. codeMethod is only set after statusMethod was found.
                status = ReflectionUtil.findMethod(response, "status").method;
                if (status == null) {
                    status = ReflectionUtil.findMethod(response, "getStatus").method;
                    if (status == null) {
                        throw new RuntimeException("status method not found");
                    }
                }
                code = Class.forName("io.netty.handler.codec.http.HttpResponseStatus").getMethod("code");
                uri = ReflectionUtil.findMethod(request, "uri").method;
                if (uri == null) {
                    uri = ReflectionUtil.findMethod(request, "getUri").method;
                    if (uri == null) {
                        throw new RuntimeException("uri method not found");
                    }
                }
                method = ReflectionUtil.findMethod(request, "method").method;
                if (method == null) {
                    method = ReflectionUtil.findMethod(request, "getMethod").method;
                    if (method == null) {
                        throw new RuntimeException("method method not found");
                    }
                }
                headers = Class.forName("io.netty.handler.codec.http.HttpMessage").getMethod("headers");
                getHeader = Class.forName("io.netty.handler.codec.http.HttpHeaders").getMethod("get", String.class);
                Class attributeKeyClass = Class.forName("io.netty.util.AttributeKey");
                // The key is built by NettyHelper from NettyHelper.ID_ATTRIBUTE_NAME.
                key = NettyHelper.getAttributeKey(attributeKeyClass, NettyHelper.ID_ATTRIBUTE_NAME);
                // attr is resolved last, so a non-null attrMethod means every earlier lookup
                // succeeded.
                attr = ReflectionUtil.findMethod(Class.forName("io.netty.util.AttributeMap"), "attr", attributeKeyClass).method;
                if (attr == null) {
                    throw new RuntimeException("attr method not found");
                }
            } catch (Throwable t) {
                // Errors are reported, not rethrown, so construction of INSTANCE still completes.
                ErrorReporter.handleError(t);
            }
        }
        requestClass = request;
        lastHttpContentClass = lastContent;
        httpResponseClass = response;
        attributeKey = key;
        uriMethod = uri;
        attrMethod = attr;
        statusMethod = status;
        codeMethod = code;
        methodMethod = method;
        headersMethod = headers;
        getHeaderValueMethod = getHeader;
    }

    @Override
    @Nullable
    public AtomicReference getAttributeHttp1(Object request)  {
        try {
            if (attrMethod == null) {
                return null;
            }
            // Invoked as attr(key) on the request. The result is cast to AtomicReference; a failed
            // cast is reported and yields null.
            Object attr = attrMethod.invoke(request, attributeKey);
            return (AtomicReference) attr;
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    @Nullable
    public String getPath(Object request)  {
        try {
            if (uriMethod == null) {
                return null;
            }
            // uri() may return an absolute form; only strings starting with http are stripped to
            // their path.
            Object uri = uriMethod.invoke(request, ReflectiveLookup.NO_ARGS);
            if (!(uri instanceof String)) {
                return null;
            }
            String uriStr = (String)uri;
            if (!uriStr.startsWith("http")) {
                return uriStr;
            }
            int pathStart = uriStr.indexOf('/', 5);
            if (pathStart <= 0) {
                return uriStr;
            }
            pathStart = uriStr.indexOf('/', pathStart+1);
            if (pathStart <= 0) {
                return uriStr;
            }
            pathStart = uriStr.indexOf('/', pathStart+1);
            if (pathStart <= 0) {
                return "/";
            }
            return uriStr.substring(pathStart);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    public String getMethod(Object request) {
        try {
            if (methodMethod == null) {
                // GET is the default when the method accessor is missing, returns null or fails.
                return "GET";
            }
            Object value = methodMethod.invoke(request, ReflectiveLookup.NO_ARGS);
            if (value == null) {
                return "GET";
            }
            return value.toString();
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return "GET";
    }

    @Override
    @Nullable
    public String getHeader(Object request, Object[] args) {
        try {
            if (getHeaderValueMethod == null) {
                return null;
            }
            // Calls HttpHeaders.get(String) on the given object, so it must be an HttpHeaders,
            // such as what getHeaderObject returns. args must hold one String name; otherwise the
            // reflective call fails and null is returned.
            return (String) getHeaderValueMethod.invoke(request, args);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

    @Override
    public boolean isRequest(Object requestObject) {
        // Null class fields make the type checks answer false instead of throwing.
        return requestClass != null && requestClass.isInstance(requestObject);
    }

    @Override
    public boolean isLastHttpContent(Object responseObject) {
        return lastHttpContentClass != null && lastHttpContentClass.isInstance(responseObject);
    }

    @Override
    public boolean isHttpResponse(Object responseObject) {
        return httpResponseClass != null && httpResponseClass.isInstance(responseObject);
    }

    @Override
    public int getStatusCode(Object response) {
        try {
            // Checking codeMethod is enough here, because it is only assigned after statusMethod
            // was found.
            if (codeMethod == null) {
                return 0;
            }
            Object status = statusMethod.invoke(response, ReflectiveLookup.NO_ARGS);
            if (status == null) {
                return 0;
            }
            // status() returns an HttpResponseStatus, whose code() gives the numeric status, such
            // as 404, unboxed from the reflective Integer.
            return (Integer) codeMethod.invoke(status, ReflectiveLookup.NO_ARGS);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return 0;
    }

    @Override
    public ProbeDescriptor getRequestObject(MessageAccessor.PathResolver pathResolver, Object request, Object localAddress,
                                            String protocol) {
        // The resolver gets this accessor back so it can read the request fields it needs.
        return pathResolver.createFromHttp1(this, request, localAddress, protocol);
    }

    @Override
    public Object getHeaderObject(Object request) {
        try {
            if (headersMethod == null) {
                return null;
            }
            // Returns the HttpHeaders from HttpMessage.headers(), or null when that method was not
            // resolved or the call failed.
            return headersMethod.invoke(request, ReflectiveLookup.NO_ARGS);
        } catch (Throwable t) {
            ErrorReporter.handleError(t);
        }
        return null;
    }

}
