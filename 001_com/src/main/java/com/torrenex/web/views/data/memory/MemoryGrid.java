/*
 * Read-only grid for heap histogram rows with class name, instance count bar and shallow size
 * columns. All columns render through the typed HeapEntryProvider it is given. Subclasses can
 * change the count column's rendering by overriding createCountColumn.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.vaadin.CustomTreeGrid;
import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.UiUtils;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.SerializableComparator;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;

public class MemoryGrid<T extends HeapEntry> extends CustomTreeGrid<T> {
	protected MemoryGrid(HeapEntryProvider<T> dataProvider) {
		setDataProvider(dataProvider);
		setSizeFull();
		setReadOnly(true);
		addColumn((ValueProvider<T, String> & Serializable) T::getClassName)
				.setCaption("Class Name")
				.setWidth(300);

		Grid.Column<T, ?> countColumn = createCountColumn().setCaption("Instance Count")
				.setComparator((SerializableComparator<T> & Serializable) (en1, en2) -> Long.compare(en1.getCount(), en2.getCount()));

		addColumn((ValueProvider<T, String> & Serializable) en -> getDataProvider().buildActionsHtml(en))
				.setComparator((SerializableComparator<T> & Serializable) (en1, en2) -> Long.compare(en1.getShallowSize(), en2.getShallowSize()))
				.setCaption("Shallow Size")
				.setWidth(180)
				.setRenderer(new HtmlRenderer());
		UiUtils.disableResizing(this);
		// Rows start in descending instance-count order.
		sort(countColumn, SortDirection.DESCENDING);
	}

	protected Grid.Column<T, ?> createCountColumn() {
		// getDataProvider is resolved per row at render time, so the lambda uses whichever
		// provider is set when the row renders.
		return addColumn((ValueProvider<T, HorizontalBarState> & Serializable) en -> getDataProvider().toBarState(en))
				.setRenderer(new HorizontalBarRenderer());
	}

	@Override
	public HeapEntryProvider<T> getDataProvider() {
		// Null while the grid's own constructor still holds its default provider.
		return super.getDataProvider() instanceof HeapEntryProvider ? (HeapEntryProvider<T>) super.getDataProvider() : null;
	}

	public void applyToEntry(String type, int entryId, MemoryView action) {
		getDataProvider().applyToEntry(type, entryId, action);
	}
}
