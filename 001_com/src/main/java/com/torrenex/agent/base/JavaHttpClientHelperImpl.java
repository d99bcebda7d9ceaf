/*
 * Wraps a java.net.http response body handler so that the response status code reaches a
 * ResultCallback together with its payload. With body measurement, a wrapping subscriber receives
 * the status; otherwise the callback fires as soon as response info arrives. The other bridge
 * methods read the status, URI and method from the client's request and response objects by
 * casting.
 */
package com.torrenex.agent.base;

import com.zendeno.annotation.Keep;
import com.zendeno.annotation.KeepNested;
import com.torrenex.agent.base.callee.ZendeNoBodySubscriber;
import com.torrenex.agent.base.apachehttp.HttpBridge;
import com.torrenex.agent.base.util.ResultCallback;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@Keep
public class JavaHttpClientHelperImpl<T> implements HttpBridge<T> {
  /**
   * measureBody picks the handler type. The raw cast lets both generic wrappers be returned as
   * BodyHandler<T>.
   */
  private static <T, P> HttpResponse.BodyHandler<T> wrapBodyHandler(HttpResponse.BodyHandler<T> handler, ResultCallback<P> callback, P payload, boolean measureBody) {
    return (HttpResponse.BodyHandler)(measureBody ? new BodyHandler<T, P>(handler, callback, payload) : new InitialTimeBodyHandler<T, P>(handler, callback, payload));
  }

  @Override
  public Object wrapRequest(Object handler, ResultCallback<T> callback, T payload, boolean measureBody) {
    // handler must be an HttpResponse.BodyHandler, or the cast throws ClassCastException.
    return wrapBodyHandler((HttpResponse.BodyHandler<T>) handler, callback, payload, measureBody);
  }

  @Override
  public int getStatusCode(Object response) {
    return ((HttpResponse)response).statusCode();
  }

  @Override
  public URI getUri(Object request) {
    return ((HttpRequest)request).uri();
  }

  @Override
  public String getRequestMethod(Object request) {
    return ((HttpRequest)request).method();
  }

  @Keep
  @KeepNested
  static class BodyHandler<T, P> implements HttpResponse.BodyHandler<T> {
    private final HttpResponse.BodyHandler<T> bodyHandler;
    private final ResultCallback<P> resultHandler;
    private final P payload;

    public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ResultCallback<P> resultHandler, P payload) {
      this.bodyHandler = bodyHandler;
      this.resultHandler = resultHandler;
      this.payload = payload;
    }

    @Override
    public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo info) {
      // A null from the wrapped handler is returned as is, with no wrapper and no callback.
      HttpResponse.BodySubscriber subscriber = (HttpResponse.BodySubscriber)this.bodyHandler.apply(info);
      if (subscriber == null) {
        return null;
      }
      // The wrapper gets the status code from the response info along with the callback and
      // payload.
      return new ZendeNoBodySubscriber<T, P>(subscriber, this.resultHandler, this.payload, info.statusCode());
    }
  }

  @Keep
  @KeepNested
  static class InitialTimeBodyHandler<T, P> implements HttpResponse.BodyHandler<T> {
    private final HttpResponse.BodyHandler<T> bodyHandler;
    private final ResultCallback<P> resultHandler;
    private final P payload;

    public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, ResultCallback<P> resultHandler, P payload) {
      this.bodyHandler = bodyHandler;
      this.resultHandler = resultHandler;
      this.payload = payload;
    }

    @Override
    public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo info) {
      // The callback runs before the wrapped handler, so it fires even if that handler then throws
      // or returns null.
      this.resultHandler.onResult(this.payload, info.statusCode());
      return (HttpResponse.BodySubscriber)this.bodyHandler.apply(info);
    }
  }

}
