/*
 * Produces a heap dump asynchronously. createFuture submits a task to JvmtiRecorder, and that task
 * writes the dump through AgentBootstrap and yields the file. A fixed missing message is also
 * supplied to the base class.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.base.util.log.Printer;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Holds heap dump information.
 * 
 */
public class HeapDumpResult extends AsyncFileResult {
	/**
	 * Sends heap dump output lines to the COMMON log at level 1.
	 */
	private static final Printer logger = new Printer() {

		public void println(String line) {
			LogFacade.log(LogCategory2.COMMON, 1, true, (Object) line);

		}
	};

	@Override
	protected Future<File> createFuture(ProtocolContext context) {
		return JvmtiRecorder.submit(new Callable<File>() {

			public File dump() throws Exception {
				String outFileName = AgentBootstrap.writeHeapDump(logger, null, true, true);
				// A null file name means no dump was written, so the future yields null instead of
				// a File.
				if (outFileName == null) {
					return null;
				} else {
					return new File(outFileName);
				}
			}

			@Override
			public File call() throws Exception {
				return dump();
			}
		});

	}

	@Override
	protected String getMissingMessage() {
		return "could not trigger heap dump";
	}

}
