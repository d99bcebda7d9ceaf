/*
 * Holds heap histogram rows in memory for a grid and turns each row into a count bar, an HTML
 * shallow-size cell with an actions menu, and detail requests. Bar fractions are relative to a
 * total weight summed once at construction, which subclasses change by overriding weight.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.containers.InMemoryListProvider;
import com.torrenex.web.common.containers.StatisticsUtil;
import com.torrenex.web.views.widgets.NumberFormatter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HeapEntryProvider<T extends HeapEntry> extends InMemoryListProvider<T> {
	private List<T> entries;
	private long totalWeight;

	public HeapEntryProvider(@NotNull List<T> entries) {
		this.entries = entries;
		// Computed only here, so later changes to the list are not reflected. An empty list gives
		// 0, and the bar fractions then fall back to 0.
		totalWeight = StatisticsUtil.sum(entries, this::weight);
	}

	@Override
	public List<T> getItems() {
		return entries;
	}

	protected long weight(HeapEntry entry) {
		return entry.getCount();
	}

	protected long totalWeight() {
		return totalWeight;
	}

	public void applyToEntry(String type, int entryId, MemoryView action) {
		HeapValueType valueType = HeapValueType.getByName(type);
		// An unknown type name, or an id that matches no row, does nothing.
		if (valueType != null) {
			entries.stream().filter(en -> en.getId() == entryId).findFirst().ifPresent(
					en -> action.showEntryDetail(en, valueType));
		}
	}

	public @NotNull HorizontalBarState toBarState(HeapEntry entry) {
		HorizontalBarState state = new HorizontalBarState();
		long count = entry.getCount();
		state.label = String.valueOf(count);
		state.fraction = totalWeight > 0 ? (1f * count) / totalWeight : 0;
		return state;
	}

	public @NotNull String buildActionsHtml(HeapEntry entry) {
		return HtmlUtils.cellHtmlWithActions(NumberFormatter.formatBytes(entry.getShallowSize()), false, html -> {
			HtmlUtils.openDropdown(html, "[actions]");
			for (HeapValueType type : HeapValueType.values()) {
				// Each item carries the enum name and the entry id, the same pair that
				// applyToEntry resolves back to a row.
				HtmlUtils.appendMenuItem(html, "Show a time line of " + type.toString().toLowerCase(), null, type.name(),
						entry.getId());
			}
			HtmlUtils.closeDropdown(html);
		});
	}
}
