/*
 * Background work that yields a value or throws any exception.
 */
package com.torrenex.web.application.progress;

public interface Calculation<T> {

	T calculate() throws Exception;

}
