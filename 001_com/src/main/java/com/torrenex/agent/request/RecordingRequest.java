package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A JVMTI sampling run of the given length. Self recording samples the server's own JVM with its
 * own filters. The CPU and thread flags go to the recorder as bits of getRecordingFlags.
 */
public class RecordingRequest extends ConfigRef {

	public static final int FLAG_CPU = 1;

	public static final int FLAG_THREADS = 2;

	private int durationSeconds;

	private boolean selfRecording;

	/**
	 * Sampling interval in milliseconds; 0 leaves the recorder's default.
	 */
	private int interval;

	private int recordingFlags;

	public RecordingRequest() {
	}

	public RecordingRequest(int durationSeconds, boolean selfRecording) {
		this.durationSeconds = durationSeconds;
		this.selfRecording = selfRecording;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public boolean isSelfRecording() {
		return selfRecording;
	}

	public int getInterval() {
		return interval;
	}

	public int getRecordingFlags() {
		return recordingFlags;
	}

	public void setCpuData(boolean cpuData) {
		recordingFlags = cpuData ? recordingFlags | FLAG_CPU : recordingFlags & ~FLAG_CPU;
	}

	public void setThreadData(boolean threadData) {
		recordingFlags = threadData ? recordingFlags | FLAG_THREADS : recordingFlags & ~FLAG_THREADS;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeInt(durationSeconds);
		out.writeBoolean(selfRecording);
		out.writeInt(interval);
		out.writeInt(recordingFlags);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		durationSeconds = in.readInt();
		selfRecording = in.readBoolean();
		interval = in.readInt();
		recordingFlags = in.readInt();
	}
}
