/*
 * Callback that receives either a result or an error for a source of type T; the result is an
 * untyped Object.
 */
package com.torrenex.agent.base.util;

public interface ResultCallback<T> {
	void onResult(final T source, final Object result);

	void onError(final T source, final Throwable error);
}
