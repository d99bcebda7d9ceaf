/*
 * Mutable bean bound to the dialog's count field; it starts at one.
 */
package com.torrenex.web.views.data.sample;

public class RequestSamplesDetails {

	private int count = 1;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
