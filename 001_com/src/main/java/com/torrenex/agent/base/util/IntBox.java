/*
 * Mutable, serializable holder for one int that is read and written through the public field;
 * toString prints the number, for example "42".
 */
package com.torrenex.agent.base.util;

import java.io.Serializable;

public class IntBox implements Serializable {
	public int value;

	public IntBox(final int value) {
		this.value = value;
	}

	public IntBox() {
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
