package com.torrenex.agent.config.base;

import java.io.Serializable;
import java.util.Objects;

/**
 * A text with an on/off flag: the text only applies while it is checked.
 */
public class CheckedString implements Serializable {

	private boolean checked;
	private String value;

	public CheckedString() {
		this(false, "");
	}

	public CheckedString(final boolean checked, final String value) {
		this.checked = checked;
		this.value = value;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * The value if it is checked, else null.
	 */
	public String getUsedValue() {
		return this.checked ? this.value : null;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CheckedString)) {
			return false;
		}
		final CheckedString other = (CheckedString) o;
		return this.checked == other.checked && Objects.equals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.checked, this.value);
	}

	@Override
	public String toString() {
		return this.checked ? this.value : "";
	}
}
