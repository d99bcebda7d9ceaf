/*
 * Holds the detach port, which starts at 8849 until a setter changes it.
 */
package com.torrenex.web.views.record;

public class DetachParameters {
	private int port = 8849;

	public int getPort () {
		return port;
	}

	public void setPort (int port) {
		this.port = port;
	}
}
