/*
 * XML bean with a used flag that starts false; the setter passes the old and new values to
 * fireBeanChanged.
 */
package com.torrenex.agent.config.base;

public class OptionalXmlBean extends AbstractXmlBean {

	private boolean used = false;

	public boolean isUsed() {
		return this.used;
	}

	public void setUsed(final boolean used) {
		final boolean oldUsed = this.used;
		this.used = used;
		fireBeanChanged(oldUsed, used);
	}
}
