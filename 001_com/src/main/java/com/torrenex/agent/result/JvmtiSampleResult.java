package com.torrenex.agent.result;

import com.torrenex.agent.request.RecordingRequest;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Holds a file recorded by JVMTI.
 *
 */
public class JvmtiSampleResult extends AsyncFileResult {

	@Override
	protected Future<File> createFuture(ProtocolContext context) {
		// Expects a RecordingRequest under "parameter"; the recording future supplies the file.
		return JvmtiRecorder.startRecording((RecordingRequest) context.get("parameter"));
	}

	@Override
	protected String getMissingMessage() {
		return "could not take jvmti sample";
	}

}
