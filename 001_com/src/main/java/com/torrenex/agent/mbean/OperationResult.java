/*
 * Adds an operation's return value to ErrorInfo.
 */
package com.torrenex.agent.mbean;

public abstract interface OperationResult extends ErrorInfo {
	public abstract Object getResult();
}
