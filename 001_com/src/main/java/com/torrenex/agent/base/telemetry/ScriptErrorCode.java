package com.torrenex.agent.base.telemetry;

import com.torrenex.agent.base.util.Counted;
import com.torrenex.agent.base.util.EnumUtil;

/**
 * Script error codes whose numeric code matches their declaration position, starting at zero.
 */
public enum ScriptErrorCode implements Counted {
	NONE(0),
	MBEAN_NO_SERVERS(1),
	MBEAN_NOT_FOUND(2),
	MBEAN_ATTRIBUTE_NOT_FOUND(3),
	MBEAN_EXCEPTION(4),
	MBEAN_NO_NUMERIC_VALUE(5),
	SCRIPT_EXCEPTION(6);

	private final int code;
	private String label;
	private static ScriptErrorCode[] VALUES = EnumUtil.valuesOf(ScriptErrorCode.class);

	ScriptErrorCode(int code) {
		this.code = code;
	}

	@Override
	public int count() {
		return code;
	}

	/**
	 * Returns the error code for a machine readable code.
	 * @param code The machine readable code.
	 * @return The error code.
	 */
	public static ScriptErrorCode fromCode(int code) {
		// Indexes by code directly, so this relies on codes running 0 to 6 in declaration order;
		// any other value throws ArrayIndexOutOfBoundsException.
		return VALUES[code];
	}
}
