/*
 * Gives the failure message and formatted stack trace of a command.
 */
package com.torrenex.agent.mbean;

import java.io.Serializable;

public abstract interface ErrorInfo extends Serializable {
	public abstract String getMessage();

	public abstract String getStackTrace();
}
