/*
 * Pairs each agent probe with a UI icon and passes through the probe's name, type, id and verbose
 * caption for the recording panel.
 */
package com.torrenex.web.config.recording.http;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.recording.ProbeConfig;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public enum ProbeType {

	JDBC(TorrenexProbe.JDBC, IconSet.JDBC), PERSISTENCE(TorrenexProbe.PERSISTENCE, IconSet.JDBC), MONGO_DB(TorrenexProbe.MONGO_DB, IconSet.NOSQL), CASSANDRA(
	        TorrenexProbe.CASSANDRA, IconSet.NOSQL), HBASE(TorrenexProbe.HBASE, IconSet.NOSQL), HTTP_CLIENT(TorrenexProbe.HTTP_CLIENT,
	                IconSet.NETWORK),

	;

	/**
	 * Scans constants in declaration order and returns null for an integer type that no constant's
	 * probe reports.
	 */
	public static ProbeType forProbeType(int probeType) {
		for (ProbeType type : values()) {
			if (type.getProbeType() == probeType) {
				return type;
			}
		}
		return null;
	}

	public static ProbeType forProbe(TorrenexProbe probe) {
		for (ProbeType type : values()) {
			// Compares integer types rather than probe references, so the first constant whose
			// probe reports the same type wins.
			if (type.getProbeType() == probe.getProbeType()) {
				return type;
			}
		}
		return null;
	}

	private TorrenexProbe probe;
	private FontIcon icon;
	/**
	 * Every constant uses the two-argument constructor, so this is true for all of them.
	 */
	private boolean recordByDefault;

	private ProbeType(TorrenexProbe probe, FontIcon icon) {
		this(probe, icon, true);
	}

	private ProbeType(TorrenexProbe probe, FontIcon icon, boolean recordByDefault) {
		this.probe = probe;
		this.recordByDefault = recordByDefault;
		this.icon = icon;
	}

	public TorrenexProbe getProbe() {
		return probe;
	}

	public String getProbeName() {
		return probe.getProbeName();
	}

	public int getProbeType() {
		return probe.getProbeType();
	}

	public FontIcon getIcon() {
		return icon;
	}

	public boolean isRecordByDefault() {
		return recordByDefault;
	}

	public String getId() {
		return probe.getId();
	}

	public String getIdentifier() {
		return probe.getId();
	}

	public boolean isAsync() {
		return probe.isAsync();
	}

	@Override
	public String toString() {
		return probe.getVerbose();
	}

	/**
	 * Each call gives a new config from the probe, which ProbePanel.saveProbeConfigs fills and
	 * stores.
	 */
	public ProbeConfig createProbeConfig() {
		return probe.createProbeRecordingOptions();
	}
}
