/*
 * A tree grid that creates its own InMemoryTreeDataProvider and exposes that same provider as its
 * selection container. Its exclusive select clears every other selection first.
 */
package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.vaadin.CustomTreeGrid;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.selector.SelectionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Fa nézet memóriabeli adatforrással és kijelölés kezeléssel.
 */
public class SelectableTreeGrid<T extends Bean> extends CustomTreeGrid<T> implements SelectionComponent<T> {

    public SelectableTreeGrid() {
        setDataProvider(new InMemoryTreeDataProvider<T>());
    }

    public InMemoryTreeDataProvider<T> getHierarchicalDataProvider() {
        // The cast depends on the provider set in the constructor remaining in place.
        return (InMemoryTreeDataProvider<T>)super.getDataProvider();
    }

    @Override
    public void selectExclusively(@NotNull T entity) {
        // csak az adott elem maradjon kijelölve
        deselectAll();
        select(entity);
    }

    @Override
    public DataContainer<T> getContainer() {
        return getHierarchicalDataProvider();
    }

}
