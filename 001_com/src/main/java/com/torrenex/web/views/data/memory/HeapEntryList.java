/*
 * Plain heap histogram provider whose rows are the snapshot's entries, weighted by instance count.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapEntry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HeapEntryList extends HeapEntryProvider<HeapEntry> {
	public HeapEntryList(@NotNull List<HeapEntry> entries) {
		super(entries);
	}
}
