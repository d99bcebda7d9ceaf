/*
 * Builds heap histogram diff rows by matching current classes to an initial snapshot by class
 * name, then sizes diff bars from those rows. A row's weight is its count plus any lost instances,
 * so the total weight covers both current and removed instances. That total is summed once in the
 * superclass constructor.
 */
package com.torrenex.web.views.data.memory;

import com.google.common.collect.Maps;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.vaadin.shared.DiffBarState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HeapDiffContainer extends HeapEntryProvider<HeapEntryRow> {
	private static List<HeapEntryRow> diffEntries(List<? extends HeapEntry> entries, List<? extends HeapEntry> init) {
		List<HeapEntryRow> result = new ArrayList<>(entries.size());
		// Matches are removed from this index, so the leftovers are the classes that vanished; a
		// name repeated in entries counts as new the second time.
		Map<String, HeapEntry> classes = indexByClassName(init);
		int id = 0;
		for (HeapEntry entry : entries) {
			String name = entry.getClassName();
			HeapEntry old = classes.remove(name);
			long count = entry.getCount();
			long size = entry.getShallowSize();
			final long countDelta;
			final long shallowDelta;
			// A class absent from the initial snapshot is shown with its full count and size as
			// growth.
			if (old == null) {
				countDelta = count;
				shallowDelta = size;
			} else {
				countDelta = count - old.getCount();
				shallowDelta = size - old.getShallowSize();
			}
			result.add(new HeapEntryRow(name, id++, count, size, countDelta, shallowDelta));
		}
		// Example: init has A=4 and B=3, now A=10. A gets delta +6 and id 0; B gets count 0, delta
		// -3 and id 1.
		for (HeapEntry old : classes.values()) {
			result.add(new HeapEntryRow(old.getClassName(), id++, 0, 0, -old.getCount(), -old.getShallowSize()));
		}
		return result;
	}

	private static Map<String, HeapEntry> indexByClassName(List<? extends HeapEntry> entries) {
		Map<String, HeapEntry> classes = Maps.newHashMapWithExpectedSize(entries.size());
		for (HeapEntry entry : entries) {
			classes.put(entry.getClassName(), entry);
		}
		return classes;
	}

	public HeapDiffContainer(List<? extends HeapEntry> entries, List<? extends HeapEntry> init) {
		super(diffEntries(entries, init));
	}

	@Override
	protected long weight(HeapEntry entry) {
		long countDelta = ((HeapEntryRow) entry).getCountDelta();
		return entry.getCount() + (countDelta < 0 ? -countDelta : 0);
	}

	public @NotNull DiffBarState toDiffBar(HeapEntryRow row) {
		long count = row.getCount();
		long weight = weight(row);
		long total = totalWeight();
		DiffBarState state = new DiffBarState();
		state.label = String.valueOf(count);
		state.fraction = total > 0 ? (1f * weight) / total : 0;
		// For those rows the total is 10+3=13. A has fraction 10/13 and change 0.6; B has fraction
		// 3/13 and change -1.
		state.changeFraction = weight > 0 ? (1f * row.getCountDelta()) / weight : 0;
		return state;
	}
}
