/*
 * Reads a number from an mbean attribute and records a status for each outcome. sample() finds the
 * server holding the object name, reads the first path element as an attribute, and resolves each
 * later element inside that value through ValueConverter.getPathValue. toValue then scales the
 * final number. Each failure returns Long.MIN_VALUE and sets an error status, which the superclass
 * reports once per change.
 */
package com.torrenex.agent.base.telemetry;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.mbean.ValueConverter;
import com.torrenex.agent.base.util.log.Log;
import com.torrenex.agent.base.util.log.LogCategory2;

/**
 * Telemetry extracting a value from an mbean. 
 */
public class MBeanTelemetry extends CustomTelemetry {

	private final ObjectName objectName;
	/**
	 * The first element is the attribute name and must exist, because sample() reads index 0
	 * without a length check.
	 */
	private final String[] attributePath;

	public MBeanTelemetry(String telemetryName,
			String lineName, ObjectName objectName, String[] attributePath) {
		super(telemetryName, lineName);
		this.objectName = objectName;
		this.attributePath = attributePath;
	}

	@Override
	public long sample() {
		try {
			MBeanServer server = MBeanRegistry.findServer(objectName);
			if (server == null) {
				// Separates "no mbean servers at all" from "servers exist but none holds this
				// name".
				setStatus(MBeanRegistry.hasServers() ? ScriptErrorCode.MBEAN_NOT_FOUND : ScriptErrorCode.MBEAN_NO_SERVERS, null);
				Log.log(LogCategory2.MBEAN, 5, objectName + " not found");
				return Long.MIN_VALUE;
			}
			Object value;
			int index;
			try {
				value = server.getAttribute(objectName, attributePath[0]);
				index = 1;
			} catch (AttributeNotFoundException e) {
				setStatus(ScriptErrorCode.MBEAN_ATTRIBUTE_NOT_FOUND, null);
				Log.log(LogCategory2.MBEAN, 1, objectName + ": " + e);
				return Long.MIN_VALUE;
			}
			// A null value ends the walk early, and toValue then reports it as having no numeric
			// value.
			while (value != null && index < attributePath.length) {
				try {
					value = ValueConverter.getPathValue(value, attributePath[index++]);
				} catch (ValueConverter.ConversionException e) {
					setStatus(ScriptErrorCode.MBEAN_ATTRIBUTE_NOT_FOUND, null);
					Log.log(LogCategory2.MBEAN, 2, this + ": " + e.getMessage());
					return Long.MIN_VALUE;
				}
			}
			return toValue(value);
		} catch (Throwable e) {
			setStatus(ScriptErrorCode.MBEAN_EXCEPTION, e);
			Log.log(LogCategory2.MBEAN, 1, objectName + ": " + e);
			return Long.MIN_VALUE;
		}
	}

	protected long toValue(Object value) {
		if (value instanceof Number) {
			// Keeps two decimal places: Double 1.5 gives 150, Integer 7 gives 700, and BigDecimal
			// 1.234 gives 123.
			long measured = SamplingThread.scale((Number) value, 100, 2);
			// After an error, success changes the status back to NONE, so the recovery is reported
			// once.
			setStatus(ScriptErrorCode.NONE, null);
			return measured;
		}
		setStatus(ScriptErrorCode.MBEAN_NO_NUMERIC_VALUE, null);
		Log.log(LogCategory2.MBEAN, 1, "no number value for " + this + ": " + (value == null ? "<null>" : value.getClass()));
		return Long.MIN_VALUE;
	}

	@Override
	public String toString() {
		return "MBeanTelemetry{" + 
			", objectName=" + objectName + 
			", attributePath=" + Arrays.toString(attributePath) + 
			'}';
	}

}
