package com.torrenex.web.views.data.memory;

import com.torrenex.vaadin.DiffBarRenderer;
import com.torrenex.vaadin.shared.DiffBarState;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Grid;

import java.io.Serializable;
import java.util.Collections;

/**
 * The memory grid of two compared heap snapshots: the instance count bar marks how much of each
 * count was added or removed since the compared snapshot.
 */
public class DiffHeapGrid extends MemoryGrid<HeapEntryRow> {
	public static final String DIFF_GRID_ID = "diffHeapGrid";

	public DiffHeapGrid() {
		// Starts empty until two snapshots are compared.
		super(new HeapDiffContainer(Collections.emptyList(), Collections.emptyList()));
		setId(DIFF_GRID_ID);
	}

	@Override
	protected Grid.Column<HeapEntryRow, ?> createCountColumn() {
		return addColumn((ValueProvider<HeapEntryRow, DiffBarState> & Serializable) row -> ((HeapDiffContainer) getDataProvider()).toDiffBar(row))
				.setRenderer(new DiffBarRenderer());
	}
}
