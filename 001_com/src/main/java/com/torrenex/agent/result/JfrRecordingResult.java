package com.torrenex.agent.result;

import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.recording.JfrRecorder;
import com.torrenex.agent.request.JfrRequest;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Future;

/**
 * Holds a JFR recording. The "profile" profile is JfrRecorder's own; another predefined profile is
 * read as settings text from the VM's lib/jfr directory.
 */
public class JfrRecordingResult extends AsyncFileResult {

	@Override
	protected Future<File> createFuture(ProtocolContext context) {
		JfrRequest request = (JfrRequest) context.get("parameter");
		return JvmtiRecorder.submit(() -> {
			String profile = request.getProfileName();
			boolean useProfile = "profile".equals(profile);
			String settings = profile == null || useProfile ? request.getSettings()
					: Files.readString(Paths.get(System.getProperty("java.home"), "lib", "jfr", profile + ".jfc"));
			return JfrRecorder.record(request.getName(), request.getDurationSeconds(), useProfile, settings);
		});
	}

	@Override
	protected String getMissingMessage() {
		return "could not record JFR snapshot";
	}
}
