/*
 * Receives a background result on the UI side and may throw, which routes to the error handler.
 */
package com.torrenex.web.application.progress;

public interface ResultConsumer<T> {

	void consume(T result) throws Exception;

}
