/*
 * Holds the settings of the HTTP probe: the tracking type and expression, the payload type and
 * expression, a path segment count, a parameter string and a timing mode. Each setter saves the
 * old value, assigns the new one, then calls fireBeanChanged with both values. read and write
 * exchange all seven fields over a data stream in one fixed order, which differs from the order
 * the fields are declared in. Both methods must change together. The message requires protocol V7.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class HttpProbeConfig extends AbstractXmlBean implements ProtocolMessage {

	/**
	 * Default number of path segments, used as the initial pathSegments.
	 */
	public static final int DEFAULT_PATH_SEGMENTS = 3;
	public static final HttpTiming DEFAULT_TIMING = HttpTiming.BODY_CONSUMED;

	/**
	 * String fields start empty and enum fields start at a constant, so a fresh instance can be
	 * written without null checks.
	 */
	@NotNull
	private HttpTrackingType trackingType = HttpTrackingType.ALL;
	@NotNull
	private String trackingExpression = "";
	@NotNull
	private HttpPayloadType payloadType = HttpPayloadType.ALL;
	@NotNull
	private String payloadExpression = "";
	/**
	 * Plain int with no range check; any value, negative included, is stored and sent.
	 */
	private int pathSegments = DEFAULT_PATH_SEGMENTS;
	@NotNull
	private String parameters = "";
	@NotNull
	private HttpTiming httpTiming = DEFAULT_TIMING;

	public HttpProbeConfig() {
	}

	@NotNull
	public HttpTrackingType getTrackingType() {
		return this.trackingType;
	}

	@BeanAccessor
	public void setTrackingType(@NotNull final HttpTrackingType trackingType) {
		final HttpTrackingType oldTrackingType = this.trackingType;
		this.trackingType = trackingType;
		fireBeanChanged(oldTrackingType, trackingType);
	}

	@NotNull
	public String getTrackingExpression() {
		return this.trackingExpression;
	}

	@BeanAccessor
	public void setTrackingExpression(@NotNull final String trackingExpression) {
		final String oldTrackingExpression = this.trackingExpression;
		this.trackingExpression = trackingExpression;
		fireBeanChanged(oldTrackingExpression, trackingExpression);
	}

	@NotNull
	public HttpPayloadType getPayloadType() {
		return this.payloadType;
	}

	@BeanAccessor
	public void setPayloadType(@NotNull final HttpPayloadType payloadType) {
		final HttpPayloadType oldPayloadType = this.payloadType;
		this.payloadType = payloadType;
		fireBeanChanged(oldPayloadType, payloadType);
	}

	@NotNull
	public String getPayloadExpression() {
		return this.payloadExpression;
	}

	@BeanAccessor
	public void setPayloadExpression(@NotNull final String payloadExpression) {
		final String oldPayloadExpression = this.payloadExpression;
		this.payloadExpression = payloadExpression;
		fireBeanChanged(oldPayloadExpression, payloadExpression);
	}

	public int getPathSegments() {
		return this.pathSegments;
	}

	@BeanAccessor
	public void setPathSegments(final int pathSegments) {
		final int oldPathSegments = this.pathSegments;
		this.pathSegments = pathSegments;
		fireBeanChanged(oldPathSegments, pathSegments);
	}

	@NotNull
	public String getParameters() {
		return this.parameters;
	}

	@BeanAccessor
	public void setParameters(@NotNull final String parameters) {
		final String oldParameters = this.parameters;
		this.parameters = parameters;
		fireBeanChanged(oldParameters, parameters);
	}

	@NotNull
	public HttpTiming getHttpTiming() {
		return this.httpTiming;
	}

	@BeanAccessor
	public void setHttpTiming(@NotNull final HttpTiming httpTiming) {
		final HttpTiming oldHttpTiming = this.httpTiming;
		this.httpTiming = httpTiming;
		fireBeanChanged(oldHttpTiming, httpTiming);
	}

	/**
	 * Assigns fields directly instead of calling the setters, so reading fires no bean change and
	 * leaves the modified state as it was.
	 */
	@Override
	public void read(final ProtocolContext context, final DataInputStream inputStream) throws IOException {
		// Wire order is trackingType, payloadType, trackingExpression, payloadExpression,
		// pathSegments, parameters, httpTiming; enum names go through valueOf, which throws
		// IllegalArgumentException on an unknown name.
		this.trackingType = HttpTrackingType.valueOf(inputStream.readUTF());
		this.payloadType = HttpPayloadType.valueOf(inputStream.readUTF());
		this.trackingExpression = inputStream.readUTF();
		this.payloadExpression = inputStream.readUTF();
		// readInt consumes four big-endian bytes, matching writeInt in write.
		this.pathSegments = inputStream.readInt();
		this.parameters = inputStream.readUTF();
		this.httpTiming = HttpTiming.valueOf(inputStream.readUTF());
	}

	@Override
	public void write(final ProtocolContext context, final DataOutputStream outputStream) throws IOException {
		// writeUTF sends a two-byte length and then modified UTF-8, so a string encoding to more
		// than 65535 bytes throws UTFDataFormatException.
		outputStream.writeUTF(this.trackingType.name());
		outputStream.writeUTF(this.payloadType.name());
		outputStream.writeUTF(this.trackingExpression);
		outputStream.writeUTF(this.payloadExpression);
		outputStream.writeInt(this.pathSegments);
		outputStream.writeUTF(this.parameters);
		outputStream.writeUTF(this.httpTiming.name());
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		// Fixed at V7 for every instance, whatever the field values.
		return ProtocolVersion.V7;
	}

	@Override
	public String toString() {
		// The three string fields are wrapped in single quotes, so an empty expression shows as
		// ''.
		return "HttpProbeConfig{" + "trackingType=" + this.trackingType + ", trackingExpression='" + this.trackingExpression
				+ '\'' + ", payloadType=" + this.payloadType + ", payloadExpression='" + this.payloadExpression + '\''
				+ ", pathSegments=" + this.pathSegments + ", parameters='" + this.parameters + '\'' + ", httpTiming="
				+ this.httpTiming + '}';
	}
}
