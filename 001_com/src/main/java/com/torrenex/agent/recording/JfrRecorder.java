/*
 * Makes a JDK Flight Recorder recording to a new temporary file and returns that file. The
 * recording uses either the built-in "profile" configuration or one parsed from the given text,
 * runs for the given number of seconds on the calling thread, is stopped and always closed.
 * Nothing here deletes the file, so the caller owns it.
 */
package com.torrenex.agent.recording;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

public class JfrRecorder {
	/**
	 * Caps the recording's size at 500,000,000 bytes.
	 */
	private static final long MAX_RECORDING_SIZE = 500_000_000;
	
	public static File record(String name, int seconds, boolean useProfile, String configText) throws Exception {
		return RecordingHelper.recordToFile(name, seconds, useProfile, configText);
	}

	private static class RecordingHelper {
		private static File recordToFile(String name, int seconds, boolean useProfile, String configText)
				throws IOException, InterruptedException, ParseException {
			Configuration conf = createConfiguration(useProfile, configText);
			Recording recording = new Recording(conf);
			// The file name has the prefix "torrenex" and the suffix ".jfr" and sits in the
			// default temporary directory.
			Path result = Files.createTempFile("torrenex", ".jfr");
			try {
				recording.setMaxSize(MAX_RECORDING_SIZE);
				recording.setDestination(result);
				recording.setName(name);
				recording.start();
				// Blocks the calling thread for the whole recording; an interruption skips stop,
				// but the finally block still closes it.
				Thread.sleep(1000 * seconds);
				recording.stop();
			} finally {
				recording.close();
			}
			return result.toFile();
		}
		
		private static Configuration createConfiguration(boolean useProfile, String configText) 
				throws IOException, ParseException {
			if (useProfile) {
				return Configuration.getConfiguration("profile");
			} else {
				// The text must be a valid JFR configuration, or creation fails with
				// ParseException before any recording starts.
				return Configuration.create(new StringReader(configText));
			}
		}
	}
}
