/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package com.torrenex.agent.base.util.hash;

public class HashException extends RuntimeException {

	public HashException(String message) {
		super(message);
	}

}
