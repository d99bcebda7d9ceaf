/*
 * Receives the failure from a background calculation or its result consumer.
 */
package com.torrenex.web.application.progress;

public interface ErrorHandler {

	void handle(Throwable error);

}
