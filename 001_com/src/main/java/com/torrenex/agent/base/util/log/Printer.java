/*
 * Single-method sink for finished log lines, one message per call.
 */
package com.torrenex.agent.base.util.log;

public interface Printer {

	void println(String message);

}
