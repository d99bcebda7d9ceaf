/*
 * Writes the heap histogram as one object per class, holding its class name, instance count and
 * shallow size, in the order sorted() returns for the heap entries.
 */
package com.torrenex.report;

import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;

public class HeapHistoExporter extends ExportSource<HeapHistoExporter> {

	private HeapData heapData;

	public HeapHistoExporter(HeapData heapData) {
		super("heapHisto");
		this.heapData = heapData;
	}

	@Override
	protected void writeBody() throws IOException {
		for (HeapEntry entry : sorted(heapData.getEntries())) {
			writer.startObject().stringValue("className", entry.getClassName()).numberValue("count", entry.getCount()).numberValue("size", entry.getShallowSize()).endObject();
		}
	}

	@Override
	protected boolean isSorted() {
		return true;
	}

}
