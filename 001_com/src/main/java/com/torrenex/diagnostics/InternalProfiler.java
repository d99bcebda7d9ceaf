/*
 * Runs self-diagnostics triggered by marker files. checkCommands scans a directory listing,
 * deletes each recognized marker and then starts a CPU and thread sample, a heap dump, a thread
 * dump, an agent-sampling switch or a name collection. Samples and dumps run one after another on
 * a lazily created single background thread. Each one loads the native libraries first, writes to
 * the next unused numbered file in a "profile" subdirectory and then calls its completion
 * listener. Most failures are logged rather than thrown. The sampling flag is volatile so other
 * threads see its latest value through isAgentSampling.
 */
package com.torrenex.diagnostics;

import com.install4j.api.Util;
import com.welneria.framework.io.FileUtils;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.HeapDumper;
import com.torrenex.agent.profiler.AgentLoader;
import com.torrenex.agent.profiler.JvmDiagnostics;
import com.torrenex.agent.profiler.JvmDiagnostics.ExposedByteArrayOutputStream;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.request.RecordingRequest;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.callsite.NameGarbageCollector;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.server.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalProfiler {
	
	public static interface CompletionListener {

		void finished(File dir);
		
	}
	
	private static final String SAMPLE_SERVER_FILE = "sample_server";
	private static final String HEAP_SERVER_FILE = "heap_server";
	private static final String THREAD_SERVER_FILE = "thread_server";
	private static final String SAMPLE_AGENT_ON_FILE = "sample_agent_on";
	private static final String SAMPLE_AGENT_OFF_FILE = "sample_agent_off";
	private static final String SCHEDULE_NAME_GC_FILE = "schedule_name_gc";
	private static final String NAME_GC_FILE = "name_gc";

	/**
	 * Read and written only inside the synchronized loadNativeLibs.
	 */
	private static boolean nativeLoaded = false;
	
	private static volatile boolean agentSampling;
	
	/**
	 * Created on first use inside the synchronized runInBackground.
	 */
	private static ExecutorService executor;

	public static void takeSample(int secs, final File baseDir, final CompletionListener listener) throws IOException {
		runInBackground(() -> {
			try {
				loadNativeLibs();

				RecordingRequest request = new RecordingRequest(secs, true);
				request.setCpuData(true);
				request.setThreadData(true);
				// get() blocks the background thread until the recording file is ready, so tasks
				// queued later wait behind it.
				File sample = JvmtiRecorder.startRecording(request).get();
				File file = nextFreeFile(baseDir, ".jps");
				FileUtils.copy(sample, file);
				// The temporary recording is deleted only after the copy succeeds; a failed copy
				// leaves it in place.
				sample.delete();
				listener.finished(file);
			} catch (Throwable e) {
				AgentContext.INTERNAL_LOGGER.error("during internal sampling", e);
			}	
		});
	}

	/**
	 * Probes torrenex1, torrenex2 and so on, and returns the first name that does not exist. If
	 * torrenex1.jps and torrenex2.jps exist, the result is torrenex3.jps.
	 */
	private static File nextFreeFile(final File baseDir, String postfix) {
		int name = 1;
		while (true) {
			File file = new File(baseDir, "torrenex" + name + postfix);
			// Choosing the name and writing the file are separate steps. Tasks run on the single
			// executor thread, so two of this class's tasks never pick the same name at once.
			if (!file.exists()) {
				return file;
			}
			name++;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one executor; submitted tasks then
	 * run in submission order.
	 */
	private static synchronized void runInBackground(Runnable command) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("internal-profiler", false, 5));
		}
		executor.submit(command);
	}

	private static synchronized void loadNativeLibs() {
		if (!nativeLoaded) {
			PlatformInfo.setLibraryDir(new File(Settings.getDistDir(), "agent/lib"));
			if (Util.isWindows()) {
				// On Windows the agent library file is prepended to the library path before the
				// extra runtime library is loaded.
				AgentLoader.prependLibraryPath(AgentLoader.getAgentLibraryFile());
				try {
					System.loadLibrary("msvcr71");
				} catch (Throwable e) {
					// a failure to load the library is ignored
				}
			}
		}
		// Set on every platform, so later calls skip the whole block.
		nativeLoaded = true;
	}

	public static void dumpHeap(File baseDir, final CompletionListener listener) {
		runInBackground(() -> {
			loadNativeLibs();
			File file = nextFreeFile(baseDir, ".hprof");
			try {
				// The native dump needs the agent library, which no sampling may have loaded yet.
				System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
				HeapDumper.dumpHeap(file.getAbsolutePath(), true);
				listener.finished(file);
			} catch (Exception e) {
				AgentContext.INTERNAL_LOGGER.error("during internal heap dump", e);
			}
		});
	}
	
	public static void dumpThreads(File baseDir, final CompletionListener listener) {
		runInBackground(() -> {
			loadNativeLibs();

			try {
				// The dump is collected in memory first, and a file name is chosen only once the
				// dump has succeeded.
				ExposedByteArrayOutputStream os = JvmDiagnostics.threadDump();
				File file = nextFreeFile(baseDir, ".txt");
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.write(os.toByteArray());
				}
				listener.finished(file);
			} catch (Throwable e) {
				AgentContext.INTERNAL_LOGGER.error("during internal thread dump", e);
			}
		});
	}
	
	/**
	 * Markers match by name prefix, checked in a fixed order, and each is deleted before it is
	 * acted on so the next scan does not run it again. A null array throws inside the try and is
	 * logged.
	 */
	public static void checkCommands(File baseDir, File[] children) {
		try {
			for (File child : children) {
				String name = child.getName();
				if (child.isFile()) {
					if (name.startsWith(SAMPLE_SERVER_FILE)) {
						int secs = 180;
						if (name.startsWith(SAMPLE_SERVER_FILE + "_")) {
							// For "sample_server_60" this yields "60", so the sample runs 60
							// seconds; "sample_server" or "sample_server_x" keeps the default of
							// 180.
							String timeStr = name.substring(SAMPLE_SERVER_FILE.length() + 1);
							try {
								secs = Integer.parseInt(timeStr);
							} catch (Throwable e) {
								// do nothing
							}
						}
						child.delete();
						AgentContext.INTERNAL_LOGGER.info("internal sampling for " + secs + " seconds");
						takeSample(secs, profileDir(baseDir), sample -> AgentContext.INTERNAL_LOGGER.info("finished internal sampling: " + sample.getAbsolutePath()));
					} else if (name.startsWith(HEAP_SERVER_FILE)) {
						child.delete();
						dumpHeap(profileDir(baseDir), heap1 -> {
							// do nothing
						});
					} else if (name.startsWith(THREAD_SERVER_FILE)) {
						child.delete();
						dumpThreads(profileDir(baseDir), heap -> AgentContext.INTERNAL_LOGGER.info("internal thread dump: " + heap.getAbsolutePath()));						
					} else if (name.startsWith(SAMPLE_AGENT_ON_FILE)) {
						child.delete();
						AgentContext.INTERNAL_LOGGER.info("switch on internal agent sampling");
						agentSampling = true;
					} else if (name.startsWith(SAMPLE_AGENT_OFF_FILE)) {
						child.delete();
						AgentContext.INTERNAL_LOGGER.info("switch off internal agent sampling");
						agentSampling = false;
					} else if (name.startsWith(NAME_GC_FILE)) {
						child.delete();
						// The two name-collection markers differ only in the flag passed, and only
						// the scheduled one is logged.
						NameGarbageCollector.run(true);
					} else if (name.startsWith(SCHEDULE_NAME_GC_FILE)) {
						child.delete();
						NameGarbageCollector.run(false);
						AgentContext.INTERNAL_LOGGER.info("scheduled name gc");
					}
				}
			}
		} catch (Throwable e) {
			AgentContext.INTERNAL_LOGGER.error("during internal sampling check", e);
		}
	}

	public static boolean isAgentSampling() {
		return agentSampling;
	}

	private static File profileDir(final File baseDir) {
		File dir = new File(baseDir, "profile");
		// An existing directory is fine; if creation fails, the later write fails and is logged.
		dir.mkdirs();
		return dir;
	}

}
