/*
 * Serves one in-memory Vaadin TreeData in two roles: as a hierarchical data provider for a tree
 * grid and as a flat DataContainer. Child queries take the parent's children from the TreeData,
 * apply the query's in-memory sorting, and then apply its offset and limit. The container methods
 * add items at root level, list all items depth-first and search the tree recursively. All methods
 * work on the single TreeData returned by getTreeData.
 */
package com.torrenex.web.common.selector.treegrid;

import com.torrenex.web.common.containers.DataContainer;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.AbstractHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Memóriabeli, TreeData alapú hierarchikus adatforrás.
 */
public class InMemoryTreeDataProvider<T> extends AbstractHierarchicalDataProvider<T, Void> implements DataContainer<T> {

    private TreeData<T> treeData = new TreeData<>();

    public TreeData<T> getTreeData() {
        return treeData;
    }

    public int getChildCount(HierarchicalQuery<T, Void> query) {
        // This counts what fetchChildren returns, so the query's offset and limit are applied
        // before counting.
        return (int) fetchChildren(query).count();
    }

    @Override
    public Stream<T> fetchChildren(HierarchicalQuery<T, Void> query) {
        // A parent that is not in the tree is rejected with an IllegalArgumentException carrying
        // the parent's text.
        if (!treeData.contains(query.getParent())) {
            throw new IllegalArgumentException(query.getParent().toString());
        }
        // Sorting happens before skip and limit, so paging follows the sorted order. For example,
        // offset 2 with limit 3 returns sorted positions 2 to 4.
        return fetchChildStream(query).skip(query.getOffset()).limit(query.getLimit());
    }

    private Stream<T> fetchChildStream(HierarchicalQuery<T, Void> query) {
        Stream<T> stream = treeData.getChildren(query.getParent()).stream();
        Comparator<T> sorting = query.getInMemorySorting();
        if (sorting != null) {
            stream = stream.sorted(sorting);
        }
        return stream;
    }

    public boolean hasChildren(T item) {
        if (!treeData.contains(item)) {
            return false;
        }
        // Items that are not in the tree report no children instead of failing.
        return !treeData.getChildren(item).isEmpty();
    }

    public boolean isInMemory() {
        return true;
    }

    @Override
    public List<T> getItems() {
        List<T> ret = new ArrayList<>();
        // The order is depth-first pre-order: each item comes before its descendants, and siblings
        // keep their TreeData order.
        collectItems(treeData.getRootItems(), ret);
        return ret;
    }

    private void collectItems(List<T> subTree, List<T> acc) {
        for (T t : subTree) {
            acc.add(t);
            collectItems(treeData.getChildren(t), acc);
        }
    }

    @Override
    public void removeItem(T item) {
        treeData.removeItem(item);
    }

    @Override
    public void addItem(T item) {
        treeData.addRootItems(Collections.singleton(item));
    }

    @Override
    public T findItem(T item) {
        return findInTree(item, treeData.getRootItems());
    }

    private T findInTree(T haystackRoot, List<T> subTree) {
        for (T t : subTree) {
            if (haystackRoot.equals(t)) {
                // Returns the argument object itself, not the stored instance that equals it.
                return haystackRoot;
            } else {
                T found = findInTree(haystackRoot, treeData.getChildren(t));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void clear() {
        treeData.clear();
    }

    @Override
    public boolean contains(T item) {
        return treeData.contains(item);
    }

    // az elemet első root elemként veszi fel
    @Override
    public void addFirst(T item) {
        List<T> rootItems = treeData.getRootItems();
        if (rootItems.isEmpty()) {
            addItem(item);
        } else {
            T first = rootItems.get(0);
            addItem(item);
            // The item was appended as the last root and is then swapped ahead of the old first
            // root. For example, roots [a, b] plus x give [a, b, x], then [a, x, b], then [x, a,
            // b].
            treeData.moveAfterSibling(item, first);
            treeData.moveAfterSibling(first, item);
        }
    }

}
