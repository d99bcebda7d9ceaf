package com.torrenex.agent.result;

import com.torrenex.agent.request.JvmtiSampleRequest;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Holds a file recorded by JVMTI.
 *
 */
public class JvmtiSampleResult extends TriggeredFileResult {

	@Override
	protected Future<File> trigger(ProtocolContext context) {
		// Expects a JvmtiSampleRequest under "parameter"; the recording future supplies the file.
		JvmtiSampleRequest request = (JvmtiSampleRequest) context.get("parameter");
		return JvmtiRecorder.startRecording(request);
	}

	@Override
	protected String getFailureMessage() {
		return "could not take jvmti sample";
	}

}
