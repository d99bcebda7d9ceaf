/*
 * Two recording switches, record and sampleRecord. The no-argument constructor enables both, and
 * sampleRecord starts true in every constructor. The setters assign directly and fire no change
 * events. equals and hashCode use exactly these two flags, and read and write send them as two
 * one-byte booleans, record first, under protocol V1.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ProbeConfig implements ProtocolMessage, Serializable {

	private boolean record;
	private boolean sampleRecord = true;

	public ProbeConfig() {
		// Delegates with true, so a default instance records and sample-records.
		this(true);
	}

	public ProbeConfig(final boolean record) {
		this.record = record;
	}

	public boolean isSampleRecord() {
		return this.sampleRecord;
	}

	public void setSampleRecord(final boolean sampleRecord) {
		this.sampleRecord = sampleRecord;
	}

	public boolean isRecord() {
		return this.record;
	}

	public void setRecord(final boolean record) {
		this.record = record;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Compares runtime classes, so an instance of a subclass is never equal to a plain
		// ProbeConfig.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ProbeConfig that = (ProbeConfig) o;

		if (this.record != that.record) {
			return false;
		}
		if (this.sampleRecord != that.sampleRecord) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the flags as 31 * record + sampleRecord: both true gives 32, record only gives
		// 31, sampleRecord only gives 1, neither gives 0.
		final int result = this.record ? 1 : 0;
		return 31 * result + (this.sampleRecord ? 1 : 0);
	}

	@Override
	public void read(final ProtocolContext protocolContext, final DataInputStream inputStream) throws IOException {
		// Order must match write: record first, then sampleRecord.
		this.record = inputStream.readBoolean();
		this.sampleRecord = inputStream.readBoolean();
	}

	@Override
	public void write(final ProtocolContext protocolContext, final DataOutputStream outputStream) throws IOException {
		outputStream.writeBoolean(this.record);
		outputStream.writeBoolean(this.sampleRecord);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	@Override
	public String toString() {
		return "ProbeConfig{" + "record=" + this.record + ", sampleRecord=" + this.sampleRecord + '}';
	}
}
