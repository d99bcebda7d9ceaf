/*
 * Sends a heap histogram as a count-prefixed list of EntryRecord values. write replaces entries
 * with JvmDiagnostics.heapHistogram() and serializes them, and read appends that many records
 * parsed from the stream.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.profiler.JvmDiagnostics;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntriesResult extends BaseResult {

	private List<EntryRecord> entries = new ArrayList<EntryRecord>();

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// Appends to the existing list, so reading twice into one instance keeps the earlier
			// records.
			entries.add(new EntryRecord(in, context));
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		entries = JvmDiagnostics.heapHistogram();
		out.writeInt(entries.size());
		for (EntryRecord value : entries) {
			value.writeTo(out);
		}
	}

	public List<EntryRecord> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (EntryRecord p : entries) {
			sb.append(p).append('\n');
		}
		return sb.toString();
	}

}
