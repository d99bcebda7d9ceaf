/*
 * Connects asynchronous results and lazily computed maps to the agent. It adapts a mapper into a
 * ComputingMap, forwards a CompletionStage outcome to a ResultCallback, and wraps a Supplier
 * target together with its invocation data.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.callee.InterceptedSupplier;
import com.torrenex.agent.base.flags.InvocationInfo;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.util.ResultCallback;
import com.torrenex.agent.base.util.collections.primitive.Function2;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AsyncSupport extends MXBeanHeapDumper {
	@Override
	public <K, V> ConcurrentMap<K, V> createConcurrentMap(final Function2<? super K, ? extends V> mapper) {
		// Adapts the mapper to java.util.function.Function so that ComputingMap can take it; each
		// apply delegates directly to mapper.
		Function<K, V> function = new Function<K, V>() {
			@Override
			public V apply(K t) {
				return mapper.apply(t);
			}
		};
		return new ComputingMap<K, V>(function);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Object registerCompletionHandler(Object futureObject, final ResultCallback<T> callback, final T argument) {
		// The cast is unchecked, so an object that is not a CompletionStage fails here with
		// ClassCastException before any callback is attached.
		CompletionStage<Object> future = (CompletionStage<Object>) futureObject;
		return future.whenComplete(new BiConsumer<Object, Throwable>() {
			public void accept(Object result, Throwable error) {
				try {
					// A non-null error means the stage completed exceptionally, so only onError
					// runs; otherwise onResult gets the result.
					if (error != null) {
						callback.onError(argument, error);
					} else {
						callback.onResult(argument, result);
					}
				} catch (Throwable t) {
					// If the callback throws, the exception is logged and swallowed; otherwise
					// whenComplete would complete the returned stage exceptionally instead of
					// mirroring the original outcome.
					ProbeLogger.logError(t);
				}
			}
		}).toCompletableFuture();
	}

	@Override
	public Object passThrough(Object target, InvocationInfo info, Object id, Object subId) {
		// target must be a Supplier, or the cast throws ClassCastException.
		return new InterceptedSupplier((Supplier<?>) target, info, id, subId);
	}

}
