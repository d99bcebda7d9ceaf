/*
 * Captures a class histogram of the heap and a thread dump of the current JVM. Each public method
 * first runs a diagnostic command (gcClassHistogram, or threadPrint with -l) when both commands
 * are supported, and on failure or lack of support falls back to the attach API through
 * AgentLoader.invokeVmMethod. Histogram text from either source is parsed into EntryRecord
 * objects, and thread dump text is returned as UTF-8 bytes in a buffer whose array is exposed.
 * Attach failures are logged, not thrown, so the caller then gets an empty result.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.result.EntryRecord;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.serialization.ErrorLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class JvmDiagnostics {

	public static class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

		/**
		 * Returns the internal array without copying; only the first size() bytes hold data.
		 */
		public byte[] getBuffer() {
			return buf;
		}

	}

	private static final String HEAP_HISTOGRAM_COMMAND = "gcClassHistogram";
	private static final String THREAD_PRINT_COMMAND = "threadPrint";

	private static final String[] NO_ARGS = new String[0];
	private static final String[] THREAD_PRINT_ARGS = new String[] { "-l" };

	private static final boolean diagnosticsSupported;
	
	static {
		// Both commands must be supported; otherwise both features go straight to attach.
		diagnosticsSupported = DiagnosticCommands.isSupported(new String[] { HEAP_HISTOGRAM_COMMAND, THREAD_PRINT_COMMAND });
	}

	public synchronized static List<EntryRecord> heapHistogram() throws IOException {
		List<EntryRecord> entries = new ArrayList<EntryRecord>();
		if (diagnosticsSupported) {
			try {
				String histogram = DiagnosticCommands.execute(HEAP_HISTOGRAM_COMMAND, NO_ARGS);
				parseHeapHistogram(new StringReader(histogram), entries);
			} catch (Throwable t) {
				AgentConstants.logError(t);
				// Entries parsed before the failure are dropped so the attach fallback starts from
				// an empty list.
				entries.clear();
				collectHeapHistogramViaAttach(entries);
			}
		} else {
			collectHeapHistogramViaAttach(entries);
		}
		return entries;
	}

	private static void collectHeapHistogramViaAttach(final List<EntryRecord> entries) {
		try {
			AgentLoader.invokeVmMethod("heapHisto", new Class[] { Object[].class }, new Object[] { new Object[0] },
					new AgentLoader.InvocationCallback() {

						@Override
						public void accept(Object obj) throws Exception {
							// The attach result is a stream decoded as UTF-8; parseHeapHistogram
							// closes it when done.
							parseHeapHistogram(new BufferedReader(new InputStreamReader((InputStream) obj, "UTF-8")), entries);
						}
					});
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

	private static void parseHeapHistogram(Reader r, List<EntryRecord> entries) throws IOException {
		BufferedReader reader = new BufferedReader(r);
		try {
			// Lines are ignored until one starting with '-'; after it the first column is skipped,
			// the next two numbers become start and end and the fourth token the name, e.g. "1:
			// 120 4800 java.lang.String" gives 120, 4800 and java.lang.String.
			boolean started = false;
			String line = reader.readLine();
			while (line != null) {
				if (started) {
					try {
						StringTokenizer tok = new StringTokenizer(line.trim(), " ");
						if (tok.hasMoreTokens()) {
							EntryRecord entry = new EntryRecord();
							tok.nextToken(); // skip first column
							if (tok.hasMoreTokens()) {
								entry.setStart(Long.parseLong(tok.nextToken()));
								if (tok.hasMoreTokens()) {
									entry.setEnd(Long.parseLong(tok.nextToken()));
									if (tok.hasMoreTokens()) {
										entry.setName(tok.nextToken());
									}
								}
							}
							// Rows with missing tokens are kept only if isValid accepts the partly
							// filled entry.
							if (entry.isValid()) {
								entries.add(entry);
							}
						}
					} catch (Throwable t) {
						AgentConstants.log("error creating heap histogram");
				AgentConstants.logError(t);
					}
				} else if (line.startsWith("-")) {
					started = true;
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	public synchronized static ExposedByteArrayOutputStream threadDump() {
		final ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
		if (diagnosticsSupported) {
			try {
				String result = DiagnosticCommands.execute(THREAD_PRINT_COMMAND, THREAD_PRINT_ARGS);
				Writer w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				w.append(result);
				// The flush pushes the PrintWriter's buffered, encoded text into out; without it
				// out could stay empty.
				w.flush();
			} catch (Throwable t) {
				AgentConstants.logError(t);
				// Clears any partial output before the attach fallback writes its dump.
				out.reset();
				dumpThreadsViaAttach(out);
			}
		} else {
			dumpThreadsViaAttach(out);
		}
		return out;
	}

	private static void dumpThreadsViaAttach(final ExposedByteArrayOutputStream out) {
		try {
			AgentLoader.invokeVmMethod("remoteDataDump", new Class[] { Object[].class }, new Object[] { new Object[] { "-l" } }, new AgentLoader.InvocationCallback() {

				@Override
				public void accept(Object obj) throws Exception {
					BufferedInputStream input = new BufferedInputStream((InputStream) obj);
					try {
						// Long.MAX_VALUE acts as no limit, so the whole remote dump is copied.
						ClassNames.copyBytes(input, out, Long.MAX_VALUE);
					} finally {
						input.close();
					}
				}
			});
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
	}

}
