package com.torrenex.web.common.grid;

import com.torrenex.web.common.data.ItemTreeDataProvider;

import java.util.List;

/**
 * Tree data provider whose setItems hook is a no-op that subclasses may override.
 */
public class GridDataProvider<T> extends ItemTreeDataProvider<T> {
    public void setItems(List<T> items) {
        // does nothing by default
    }
}
