package com.torrenex.vaadin;

import com.vaadin.data.provider.HierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.ui.TreeGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A tree grid that can expand its whole tree at once.
 */
public class CustomTreeGrid<T> extends TreeGrid<T> {

    public CustomTreeGrid() {
    }

    public CustomTreeGrid(HierarchicalDataProvider<T, ?> dataProvider) {
        super(dataProvider);
    }

    /**
     * Expands every item that has children, level by level from the roots.
     */
    public void expandAll() {
        @SuppressWarnings("unchecked")
        HierarchicalDataProvider<T, Object> provider = (HierarchicalDataProvider<T, Object>) getDataProvider();
        List<T> level = provider.fetchChildren(new HierarchicalQuery<>(null, null)).collect(Collectors.toList());
        while (!level.isEmpty()) {
            List<T> parents = level.stream().filter(provider::hasChildren).collect(Collectors.toList());
            expand(parents);
            List<T> next = new ArrayList<>();
            for (T parent : parents) {
                provider.fetchChildren(new HierarchicalQuery<>(null, parent)).forEach(next::add);
            }
            level = next;
        }
    }
}
