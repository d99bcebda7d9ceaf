package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the JDBC probe that UnclosedConnectionTracker reads: whether unclosed connections
 * are tracked, whether statements are recorded when they are opened rather than when they are
 * closed, and whether class names are recorded.
 */
public abstract class UnclosedConfig extends BaseConfig {
	private static final String TRACK_UNCLOSED_KEY = "trackUnclosed";
	private static final String RECORD_AT_OPEN_KEY = "recordAtOpen";
	private static final String RECORD_CLASS_NAMES_KEY = "recordClassNames";
	private static final boolean DEFAULT_TRACK_UNCLOSED = false;
	private static final boolean DEFAULT_RECORD_AT_OPEN = false;
	private static final boolean DEFAULT_RECORD_CLASS_NAMES = false;

	private boolean trackUnclosed = DEFAULT_TRACK_UNCLOSED;
	private boolean recordAtOpen = DEFAULT_RECORD_AT_OPEN;
	private boolean recordClassNames = DEFAULT_RECORD_CLASS_NAMES;

	public boolean getTrackUnclosed() {
		return trackUnclosed;
	}

	public void setTrackUnclosed(boolean trackUnclosed) {
		this.trackUnclosed = trackUnclosed;
	}

	public boolean getRecordAtOpen() {
		return recordAtOpen;
	}

	public void setRecordAtOpen(boolean recordAtOpen) {
		this.recordAtOpen = recordAtOpen;
	}

	public boolean getRecordClassNames() {
		return recordClassNames;
	}

	public void setRecordClassNames(boolean recordClassNames) {
		this.recordClassNames = recordClassNames;
	}

	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		super.loadScripts(node);
		trackUnclosed = node.getBoolean(TRACK_UNCLOSED_KEY, trackUnclosed);
		recordAtOpen = node.getBoolean(RECORD_AT_OPEN_KEY, recordAtOpen);
		recordClassNames = node.getBoolean(RECORD_CLASS_NAMES_KEY, recordClassNames);
	}

	@Override
	public void detach(Object element) {
		trackUnclosed = getBooleanAttribute(element, TRACK_UNCLOSED_KEY, trackUnclosed);
		recordAtOpen = getBooleanAttribute(element, RECORD_AT_OPEN_KEY, recordAtOpen);
		recordClassNames = getBooleanAttribute(element, RECORD_CLASS_NAMES_KEY, recordClassNames);
	}

	@Override
	public void attach(Object element) {
		setBooleanAttributeIfChanged(element, TRACK_UNCLOSED_KEY, trackUnclosed, DEFAULT_TRACK_UNCLOSED);
		setBooleanAttributeIfChanged(element, RECORD_AT_OPEN_KEY, recordAtOpen, DEFAULT_RECORD_AT_OPEN);
		setBooleanAttributeIfChanged(element, RECORD_CLASS_NAMES_KEY, recordClassNames, DEFAULT_RECORD_CLASS_NAMES);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UnclosedConfig that = (UnclosedConfig) o;
		return trackUnclosed == that.trackUnclosed && recordAtOpen == that.recordAtOpen && recordClassNames == that.recordClassNames;
	}

	@Override
	public int hashCode() {
		return (trackUnclosed ? 4 : 0) + (recordAtOpen ? 2 : 0) + (recordClassNames ? 1 : 0);
	}
}
