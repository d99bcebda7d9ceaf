/*
 * Writes probe hotspots, adding the probe name as a type attribute before the inherited header.
 * Each primary entry becomes an object. In verbose mode that object also holds an associated
 * object, which groups secondary entries by probe name, and a backtraces object that writeTree
 * fills.
 */
package com.torrenex.report;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.ProbeHotspots.Entry;
import com.torrenex.data.transactions.ProbeHotspots.PrimaryEntry;
import com.torrenex.data.transactions.ProbeHotspots.SecondaryEntry;
import com.torrenex.report.export.base.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HotspotsExporter extends TransactionExporter<HotspotsExporter> {

	private final ProbeHotspots hotspots;
	private final TorrenexProbe probe;

	public HotspotsExporter(ProbeHotspots hotspots, TorrenexProbe probe) {
		super("hotspots");
		this.hotspots = hotspots;
		this.probe = probe;
	}

	@Override
	protected void writeHeader() throws IOException {
		addAttribute("type", probe.name().toLowerCase());
		super.writeHeader();
	}

	@Override
	protected void writeBody() throws IOException {
		for (PrimaryEntry entry : sorted(hotspots.getEntries())) {
			writeEntry(entry);
			if (isVerbose()) {
				if (!entry.getSecondaryEntries().isEmpty()) {
					// The TreeMap keeps the groups in alphabetical order of their keys. A
					// secondary type unknown to TorrenexProbe is keyed as custom plus its number,
					// so type 7 gives custom7.
					Map<String, List<SecondaryEntry>> secondaryByType = new TreeMap<>();
					for (SecondaryEntry secondary : entry.getSecondaryEntries()) {
						TorrenexProbe byType = TorrenexProbe.getByType(secondary.getType());
						secondaryByType.computeIfAbsent(byType == null ? "custom" + secondary.getType() : byType.name().toLowerCase(), (key) -> new ArrayList<>()).add(secondary);
					}
					
					writer.startObject("associated");
					for (Map.Entry<String, List<SecondaryEntry>> group: secondaryByType.entrySet()) {
						writer.startArray(group.getKey());
						for (Entry item : sorted(group.getValue())) {
							writeEntry(item).endObject();
						}
						writer.endArray();
					}
					writer.endObject();
				}
				writer.startObject("backtraces");
				writeTree(entry.getBacktraceTree(), false);
				writer.endObject();
			}
			writer.endObject();
		}
	}

	/**
	 * Opens an object and writes the entry's fields but leaves the object open. Callers can then
	 * add nested content, and they must close the object themselves.
	 */
	private JsonWriter writeEntry(Entry entry) throws IOException {
		writer.startObject().
			stringValue("name", entry.getDescription());
		if (withTime) {
			writer.numberValue("time", formatTime(entry.getTime()));
		}
		writer.numberValue("count", entry.getCount());
		
		// Since && binds tighter than ||, the server is always written outside verbose mode. In
		// verbose mode it is written only when non-empty.
		if (!isVerbose() || entry.getServerDescription() != null && !entry.getServerDescription().isEmpty()) {
			writer.stringValue("server", entry.getServerDescription());
		}
		return writer;
	}

	@Override
	protected boolean isSorted() {
		return true;
	}

}
