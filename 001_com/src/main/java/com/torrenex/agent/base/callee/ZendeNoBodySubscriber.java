/*
 * Decorates an HTTP client body subscriber so a callback learns how the response body ended. The
 * subscription, data items and body stage pass straight to the delegate. On the terminal signals
 * the callback is told first, with the payload and either the throwable or the status code
 * captured at construction. Only then is the delegate signalled.
 */
package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepMembers;
import com.zendeno.obfuscation.KeepName;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.util.ResultCallback;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

import org.jetbrains.annotations.NotNull;

/**
 * Body subscriber that reports the completion or failure of a response to a callback.
 */
@SuppressWarnings("nullness")
@KeepName
@KeepMembers
public class ZendeNoBodySubscriber<T, P> implements HttpResponse.BodySubscriber<T> {
    @NotNull
    private final HttpResponse.BodySubscriber<T> delegate;
    @NotNull
    private final ResultCallback<P> resultHandler;
    @NotNull
    private final P payload;
    /**
     * Fixed when the subscriber is created and reported unchanged on completion.
     */
    private final int statusCode;

    public ZendeNoBodySubscriber(@NotNull HttpResponse.BodySubscriber<T> delegate, @NotNull ResultCallback<P> resultHandler, @NotNull P payload, int statusCode) {
        this.delegate = delegate;
        this.resultHandler = resultHandler;
        this.payload = payload;
        this.statusCode = statusCode;
    }

    @Override
    public CompletionStage<T> getBody() {
        return delegate.getBody();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        delegate.onSubscribe(subscription);
    }

    @Override
    public void onNext(List<ByteBuffer> item) {
        delegate.onNext(item);
    }

    @Override
    public void onError(Throwable throwable) {
        try {
            resultHandler.onError(payload, throwable);
        } catch (Throwable t) {
            ProbeLogger.logError(t);
        }
        delegate.onError(throwable);
    }

    @Override
    public void onComplete() {
        try {
            resultHandler.onResult(payload, statusCode);
        } catch (Throwable t) {
            ProbeLogger.logError(t);
        }
        delegate.onComplete();
    }
}
