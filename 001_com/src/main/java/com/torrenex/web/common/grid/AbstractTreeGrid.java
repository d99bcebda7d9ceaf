/*
 * Base tree grid configured through overridable hooks: initialize defines the columns, then
 * applies resize, sort, link style, id, selection and row-style settings. updateItems merges a new
 * item list into the GridDataProvider, updating matches in place.
 */
package com.torrenex.web.common.grid;

import com.torrenex.vaadin.CustomTreeGrid;
import com.vaadin.ui.StyleGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractTreeGrid<T extends GridItem> extends CustomTreeGrid<T> {

    protected AbstractTreeGrid(GridDataProvider<T> dataProvider) {
        super(dataProvider);
    }

    protected void initialize() {
        setSizeFull();
        defineColumns();
        for (Column column : getColumns()) {
            column.setResizable(false);
            if (!isSortable()) {
                column.setSortable(false);
            }

            if (isLinkColumn(column)) {
                column.setStyleGenerator((StyleGenerator & Serializable) item -> "link");
            }
        }
        setId(createId());
        if (isSelectionDisabled()) {
            setSelectionMode(SelectionMode.NONE);
        }

        if (isLinkRows()) {
            addStyleName("link-rows");
        }
    }

    @Override
    public GridDataProvider<T> getDataProvider() {
        // Returns null when another kind of provider is set, and updateItems needs a
        // GridDataProvider.
        return super.getDataProvider() instanceof GridDataProvider ? (GridDataProvider<T>) super.getDataProvider() : null;
    }

    protected abstract String createId();

    protected abstract void defineColumns();

    protected boolean isLinkRows() {
        return false;
    }

    /**
     * Whether to allow sorting
     */
    protected boolean isSortable() {
        return true;
    }

    /**
     * Whether the column should have a "link" style generator. If so, this alone does not make the cell clickable, it
     * only defines the style of the text.
     */
    protected boolean isLinkColumn(Column column) {
        return false;
    }

    public void updateItems(List<T> items) {
        // Update existing items, add and remove as necessary.
        GridDataProvider<T> dataProvider = getDataProvider();
        // Membership uses the items' equals and hashCode, so an existing item equal to a new one
        // stays.
        Set<T> itemSet = new HashSet<>(items);
        for (T newItem : items) {
            T item = dataProvider.findItem(newItem);
            if (item != null) {
                // An item already present is passed the new one through onSelect and kept rather
                // than replaced.
                item.onSelect(newItem);
            } else {
                dataProvider.addItem(newItem);
            }
        }
        // Iterates a copy because items are removed during the loop; for old [A, B] and new [B2,
        // C] with findItem returning B for B2, B.onSelect(B2) runs, C is added and A removed.
        for (T item : new ArrayList<>(dataProvider.getItems())) {
            if (!itemSet.contains(item)) {
                dataProvider.removeItem(item);
            }
        }
        // setItems is a hook, a no-op in GridDataProvider, and refreshAll then redraws the grid.
        dataProvider.setItems(items);
        dataProvider.refreshAll();
    }

    protected boolean isSelectionDisabled() {
        return false;
    }
}
