package com.torrenex.agent.result;

import com.torrenex.agent.profiler.JvmDiagnostics;
import com.torrenex.agent.profiler.JvmDiagnostics.ExposedByteArrayOutputStream;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Holds a thread dump of the VM as text.
 */
public class ThreadDumpResult extends AsyncFileResult {

	@Override
	protected Future<File> createFuture(ProtocolContext context) {
		// The future yields null when the VM gave no thread dump.
		return JvmtiRecorder.submit(new Callable<File>() {

			@Override
			public File call() throws Exception {
				ExposedByteArrayOutputStream dump = JvmDiagnostics.threadDump();
				if (dump.size() == 0) {
					return null;
				}
				File file = File.createTempFile("threads", ".txt");
				FileOutputStream out = new FileOutputStream(file);
				try {
					dump.writeTo(out);
				} finally {
					out.close();
				}
				return file;
			}
		});
	}

	@Override
	protected String getMissingMessage() {
		return "could not take thread dump";
	}

}
