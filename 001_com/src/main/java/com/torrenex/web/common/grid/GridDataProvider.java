/*
 * In-memory list provider whose setItems hook updateItems calls after adding and removing items.
 */
package com.torrenex.web.common.grid;

import com.torrenex.web.common.containers.InMemoryListProvider;

import java.util.List;

public class GridDataProvider<T> extends InMemoryListProvider<T> {
    public void setItems(List<T> items) {
        // does nothing by default
    }
}
