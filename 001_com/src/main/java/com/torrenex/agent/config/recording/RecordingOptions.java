/*
 * Holds the probe recording settings: one ProbeConfig per TorrenexProbe, heap recording flags, the
 * retransformation choice, JDBC statement resolution and a nested HTTP probe config. Setters pass
 * the old and new value to fireBeanChanged. Listener registration is forwarded to the nested HTTP
 * config so one listener hears changes on both objects. read and write move the fields over the
 * protocol stream in one fixed order. The HTTP part only travels when the context supports V7, so
 * both sides must agree on that check.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanChangeListener;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;

/**
 * The options for the probes
 */
public class RecordingOptions extends OptionalXmlBean implements ProtocolMessage {
	/**
	 * Keyed by the probe enum; resetProbeConfigs fills it in the constructor, and read fills it
	 * again from the stream.
	 */
	private EnumMap<TorrenexProbe, ProbeConfig> probeConfigs = new EnumMap<>(TorrenexProbe.class);
	private boolean jdbcResolveStatements = false;
	private HttpProbeConfig httpProbeConfig = new HttpProbeConfig();
	
	private boolean recordHeap = true;
	private int heapHours = 24;
	private RetransformationType retransformationType = RetransformationType.ALWAYS;
	
	/**
	 * Every probe starts with its default options, so the map holds an entry for each TorrenexProbe
	 * value.
	 */
	public RecordingOptions() {
		resetProbeConfigs();
	}

	public RetransformationType getRetransformationType() {
		return retransformationType;
	}
	
	@Override
	public void addBeanChangeListener(BeanChangeListener listener) {
		super.addBeanChangeListener(listener);
		// Registering on the nested config too means property changes made inside httpProbeConfig
		// reach the same listener as changes made on this bean.
		httpProbeConfig.addBeanChangeListener(listener);
	}
	
	@Override
	public void removeBeanChangeListener(BeanChangeListener listener) {
		super.removeBeanChangeListener(listener);
		httpProbeConfig.removeBeanChangeListener(listener);
	}
	@BeanAccessor
	public void setRetransformationType(RetransformationType retransformationType) {
		RetransformationType previousRetransformationType = this.retransformationType;
		this.retransformationType = retransformationType;
		fireBeanChanged(previousRetransformationType, retransformationType);
	}

	public boolean isRecordHeap() {
		return recordHeap;
	}
	@BeanAccessor
	public void setRecordHeap(boolean recordHeap) {
		boolean previousRecordHeap = this.recordHeap;
		this.recordHeap = recordHeap;
		fireBeanChanged(previousRecordHeap, recordHeap);
	}

	public int getHeapHours() {
		return heapHours;
	}
	@BeanAccessor
	public void setHeapHours(int heapHours) {
		int previousHeapHours = this.heapHours;
		this.heapHours = heapHours;
		fireBeanChanged(previousHeapHours, heapHours);
	}

	public EnumMap<TorrenexProbe, ProbeConfig> getProbeConfigs() {
		return probeConfigs;
	}

	/**
	 * Replaces the map reference itself and does not top the new map up with missing probes, so a
	 * partial map stays partial.
	 */
	public void setProbeConfigs(EnumMap<TorrenexProbe, ProbeConfig> probeConfigs) {
		EnumMap<TorrenexProbe, ProbeConfig> previousProbeConfigs = this.probeConfigs;
		this.probeConfigs = probeConfigs;
		fireBeanChanged(previousProbeConfigs, probeConfigs);
	}

	public boolean isJdbcResolveStatements() {
		return jdbcResolveStatements;
	}

	public void setJdbcResolveStatements(boolean jdbcResolveStatements) {
		boolean previousJdbcResolveStatements = this.jdbcResolveStatements;
		this.jdbcResolveStatements = jdbcResolveStatements;
		fireBeanChanged(previousJdbcResolveStatements, jdbcResolveStatements);
	}
	
	public HttpProbeConfig getHttpProbeConfig() {
		return httpProbeConfig;
	}
	@BeanAccessor
	public void setHttpProbeConfig(HttpProbeConfig httpProbeConfig) {
		this.httpProbeConfig = httpProbeConfig;
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		// The existing map instance is handed to readMap rather than replaced, so references from
		// earlier getProbeConfigs calls still point at the map this object holds.
		ListStreams.readMap(ctx, in, probeConfigs);
		recordHeap = in.readBoolean();
		heapHours = in.readInt();
		// The enum travels as its constant name, so renaming a RetransformationType constant
		// breaks exchange with peers that still send the old name; an unknown name makes valueOf
		// throw IllegalArgumentException.
		retransformationType = RetransformationType.valueOf(in.readUTF());
		jdbcResolveStatements = in.readBoolean();
		// Peers below V7 neither send nor expect the HTTP block, so httpProbeConfig keeps its
		// current values in that case; write uses the same check so both streams stay aligned.
		if (ctx.supports(ProtocolVersion.V7)) {
		    httpProbeConfig.read(ctx, in);
		}
	}
	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		// The field order must mirror read exactly: map, heap flag, heap hours, retransformation
		// name, JDBC flag, then the V7-only HTTP block.
		ListStreams.writeMap(ctx, out, probeConfigs);
		out.writeBoolean(recordHeap);
		out.writeInt(heapHours);
		out.writeUTF(retransformationType.name());
		out.writeBoolean(jdbcResolveStatements);
		if (ctx.supports(ProtocolVersion.V7)) {
		    httpProbeConfig.write(ctx, out);
		}
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		// The message is usable from V1; fields added later are gated inside read and write
		// instead.
		return ProtocolVersion.V1;
	}

	/**
	 * Overwrites the entry of every probe with a fresh default from createProbeRecordingOptions,
	 * discarding per-probe changes, and fires no bean change.
	 */
	public void resetProbeConfigs() {
		for (TorrenexProbe probe : TorrenexProbe.values()) {
		    probeConfigs.put(probe, probe.createProbeRecordingOptions());
		}
	}
}
