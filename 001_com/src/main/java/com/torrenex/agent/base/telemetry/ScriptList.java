/*
 * Carries a list of script bundles as a length-prefixed record, where each bundle is a FileBundle
 * plus a name and a description. Writing hands the list to FileBundle.writeEntries. Reading
 * refills the same list through FileBundle.readEntries, then tries to instantiate a LongMeasurer
 * class for each entry with the system class loader. Every instance that loads is wrapped in a
 * ScriptTelemetry, and they are all passed to SamplingThread in one call.
 */
package com.torrenex.agent.base.telemetry;

import com.torrenex.agent.base.callback.LongMeasurer;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.file.FileBundle;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.LengthPrefixedRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This record contains the content for a number of script bundles.
 */
public class ScriptList extends LengthPrefixedRecord {
	public static class ScriptEntry extends FileBundle {
		private final String name;
		private final String description;

		public ScriptEntry(String bundleName, File[] files, String name, String description) throws IOException {
			super(bundleName, files);
			this.name = name;
			this.description = description;
		}

		/**
		 * Reads fields in the same order write emits them: bundle content first, then name, then
		 * description.
		 */
		public ScriptEntry(DataInput in) throws IOException {
			super(in);
			name = in.readUTF();
			description = in.readUTF();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeUTF(name);
			out.writeUTF(description);
		}
	}

	private List<ScriptEntry> scripts = new ArrayList<ScriptEntry>();

	@Override
	protected void writeContent(DataOutput out) throws IOException {
		FileBundle.writeEntries(out, scripts);
	}

	@Override
	public void read(ExtendedDataInput in, int version) throws IOException {
		// Clearing first makes a second read replace the earlier entries instead of appending to
		// them.
		scripts.clear();
		FileBundle.readEntries(in, scripts, ScriptEntry.class);
		List<ScriptTelemetry> scriptList = new ArrayList<ScriptTelemetry>();
		for (ScriptEntry entry : scripts) {
			// Any failure here, including a failed cast to LongMeasurer, skips only this entry;
			// the remaining entries still load and are passed on.
			try {
				LongMeasurer script = (LongMeasurer)SessionLoader.instantiateClass(entry.getName(), ClassLoader.getSystemClassLoader());
				scriptList.add(new ScriptTelemetry(entry.name, entry.description, script));
			} catch (Throwable e) {
				System.err.println("ZendeNo> could not load telemetry script class");
				e.printStackTrace();
			}
		}
		// Reached even when no entry loaded, so an empty list is passed on in that case.
		SamplingThread.setScriptTelemetries(scriptList);
	}

	/**
	 * Returns the scripts loaded by this record.
	 * @return The scripts loaded by this record.
	 */
	public List<ScriptEntry> getScripts() {
		return scripts;
	}
}
