/*
 * Printer that writes each message to standard error behind a fixed prefix.
 */
package com.torrenex.agent.base.util.log;

public class StderrPrinter implements Printer {

	public static final StderrPrinter INSTANCE = new StderrPrinter();

	public void println(String message) {
		System.err.println("ZendeNo> " + message);
	}

}
