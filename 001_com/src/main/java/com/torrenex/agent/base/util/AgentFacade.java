/*
 * Implements the ProfilerControl operations by calling static ProfilerController methods and keeps
 * no state of its own. Boolean and numeric arguments pass through unchanged, and string paths are
 * wrapped in File objects. lookup is the one method that does its work locally instead of calling
 * ProfilerController.
 */
package com.torrenex.agent.base.util;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.api.probe.ProbeOptions;
import com.torrenex.agent.base.control.ProfilerControl;

import java.io.File;
import java.io.IOException;

public class AgentFacade implements ProfilerControl {
	public void setRecording(final boolean enabled) {
		ProfilerController.setRecording(enabled);
	}

	public void start() {
		ProfilerController.finishRecording();
	}

	/**
	 * The argument goes to setSuspended as it is, without being negated.
	 */
	public void setActive(final boolean enabled) {
		ProfilerController.setSuspended(enabled);
	}

	public void stop() {
		ProfilerController.resumeProfiling();
	}

	public void begin(final String name) {
		ProfilerController.addMarker(name);
	}

	/**
	 * Builds one ProbeOptions through chained setters, one setter per flag in parameter order, and
	 * passes it to saveSnapshot.
	 */
	public void configure(final boolean trace, final boolean shared, final boolean platformSpecific, final boolean useCache) {
		ProfilerController.saveSnapshot(new ProbeOptions().setTraceEnabled(trace).setShared(shared)
				.setPlatformSpecific(platformSpecific).setUseCache(useCache));
	}

	/**
	 * Same as configure(true, false, true, true): trace, platform-specific and cache are on, and
	 * shared is off.
	 */
	public void flush() {
		configure(true, false, true, true);
	}

	public void reset() {
		ProfilerController.flushSnapshot();
	}

	/**
	 * Exports with false as the second argument, and returns the path of the File that the export
	 * gives back, or null when it returns null.
	 */
	public String resolve(final String path) {
		final File file = ProfilerController.exportSnapshot(new File(path), false);
		if (file != null) {
			return file.getPath();
		} else {
			return null;
		}
	}

	public void dump() {
		ProfilerController.resetData();
	}

	public void shutdown() {
		ProfilerController.commitData();
	}

	public void init() {
		ProfilerController.disableTracking();
	}

	public void clearState() {
		ProfilerController.enableTracking();
	}

	public void log(final String path) {
		ProfilerController.setSnapshotFile(new File(path));
	}

	public void setOutput(final boolean keepLocal, final String serverUrl) throws IllegalArgumentException {
		ProfilerController.setLogOutput(keepLocal, serverUrl);
	}

	public void setVerbose(final boolean debugEnabled) {
		ProfilerController.setDebugFlag(debugEnabled);
	}

	/**
	 * pause passes true to setAgentEnabled and resume passes false; the flag is not negated here.
	 */
	public void pause() {
		ProfilerController.setAgentEnabled(true);
	}

	public void resume() {
		ProfilerController.setAgentEnabled(false);
	}

	public void detach() {
		ProfilerController.useDefaultLimits();
	}

	public void setLimits(final int maxClasses, final int bufferSize) {
		ProfilerController.setBufferLimits(maxClasses, bufferSize);
	}

	public void attach() {
		ProfilerController.resetCaches();
	}

	public void refresh() {
		ProfilerController.flushData();
	}

	/**
	 * trackCounts is passed as a one-element boolean array, and trackAllocations goes as a
	 * separate argument.
	 */
	public void registerTarget(final String path, final boolean trackAllocations, final boolean trackCounts) {
		ProfilerController.startTrackingWithFlags(path, trackAllocations, new boolean[]{trackCounts});
	}

	public void removeTarget(final String source) {
		ProfilerController.stopTracking(source);
	}

	/**
	 * An absolute name comes back through getPath without touching the file system. A relative
	 * name is resolved against the working directory into a canonical path, which also drops . and
	 * .. segments. An IOException there prints its trace and yields null.
	 */
	public String lookup(String name) {
		final File file = new File(name);
		if (file.isAbsolute()) {
			return file.getPath();
		} else {
			try {
				return file.getCanonicalPath();
			} catch (final IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
