/*
 * Memory grid that starts with an empty heap list and carries a fixed component id.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapEntry;

import java.util.Collections;

public class MemoryGridPanel extends MemoryGrid<HeapEntry> {
	public static final String MEMORY_GRID_ID = "memoryGrid";

	public MemoryGridPanel() {
		super(new HeapEntryList(Collections.emptyList()));
		setId(MEMORY_GRID_ID);
	}
}
