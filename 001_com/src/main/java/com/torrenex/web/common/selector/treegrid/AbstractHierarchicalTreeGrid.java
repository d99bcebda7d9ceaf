/*
 * Builds a tree of hierarchical beans from their path strings. Each loaded bean is moved under the
 * node whose path is its parent path, and missing ancestors are created in the data container as
 * the code goes. When rootCaption returns a caption, an explicit root node with an empty path is
 * also created. A new bean gets a path under the single selected node. A drop rewrites the dragged
 * bean's path from its new parent, and a changed bean pushes its path down to all of its
 * descendants. The superclass hooks at the end cast the beans to T and route them to the typed
 * methods.
 */
package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.base.HierarchicalBean;
import com.torrenex.util.HierarchyUtils;
import com.torrenex.web.common.selector.SelectorModel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.components.grid.GridDropEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Szelektor hierarchikus bean-ek kezelésére, amely a fát a hierarchia-útvonalak alapján építi fel.
 */
public abstract class AbstractHierarchicalTreeGrid<T extends HierarchicalBean, M extends SelectorModel> extends TreeGridSelector {

    /**
     * When true, every parent node that reparenting finds or creates is expanded in the grid,
     * including the root.
     */
    private boolean expandOnSelect;

    protected AbstractHierarchicalTreeGrid() {
    }

    /**
     * @return Az explicit root elem felirata, vagy <b>null</b>, ha nincs explicit root elem.
     */
    protected abstract String rootCaption();

    protected abstract T createFromPath(final String hierarchyPath);

    /**
     * Ha igaz, a szülő csomópontok áthelyezéskor kibontásra kerülnek.
     */
    protected void setExpandOnSelect(boolean expandOnSelect) {
        this.expandOnSelect = expandOnSelect;
    }

    protected void assignHierarchyPath(T item) {
        super.initNewBean(item);
        Set<HierarchicalBean> selection = getSelected();
        // The path is built from the parent only when exactly one node is selected. For example, a
        // selected parent "a" with separator '/' gives "a/". With no selection, or more than one
        // node selected, the path is the separator alone.
        if (selection.size() == 1) {
            HierarchicalBean parent = selection.iterator().next();
            item.setHierarchyPath(parent.getHierarchyPath() + item.getHierarchySeparatorChar());
        } else {
            item.setHierarchyPath(String.valueOf(item.getHierarchySeparatorChar()));
        }
    }

    /**
     * A leszármazottak hierarchia-útvonalát rekurzívan a szülő útvonalához igazítja.
     */
    protected void updateChildPaths(T item) {
        // A null child collection ends the recursion. The walk is depth-first, and each child's
        // path is rewritten before its own children are visited, so grandchildren are re-based on
        // the updated child path.
        Collection<T> children = getTreeData().getChildren(item);
        if (children != null) {
            String parentPath = item.getHierarchyPath();
            for (T child : children) {
                child.setHierarchyPath(HierarchyUtils.replaceParent(child, parentPath));
                updateChildPaths(child);
            }
        }
    }

    /**
     * A hierarchia-útvonal alapján a szülője alá helyezi az elemet, szükség esetén létrehozva a szülőt.
     */
    protected void reparentByPath(T item) {
        String rootCaption = rootCaption();

        // When rootCaption is null, equals returns false, so no item is skipped by this check.
        if (item.getHierarchyPath().equals(rootCaption)) {
            // a root elem nem kerül áthelyezésre
            return;
        }

        // A null parent path leaves the item where it is. An empty parent path means the item
        // belongs directly under the root level.
        String parentPath = HierarchyUtils.parentPath(item);
        if (parentPath != null) {
            T parentNode;

            if (parentPath.isEmpty()) {
                // Without a root caption, top-level items stay as tree roots and are not
                // reparented.
                if (rootCaption != null) {
                    parentNode = findOrCreateRoot();
                    if (expandOnSelect) {
                        SelectableTreeGrid<T> grid = (SelectableTreeGrid<T>) getGrid();
                        grid.expand(parentNode);
                    }
                } else {
                    parentNode = null;
                }
            } else {
                // For a parent that is missing, findOrCreate creates it and calls reparentByPath
                // on it. Missing ancestors are therefore created one after another, each placed
                // under its own parent path.
                parentNode = findOrCreate(parentPath);
            }
            if (parentNode != null) {
                reparentItem(item, parentNode);
            }
        }
    }

    private T findOrCreate(String hierarchyPath) {
        // Matching uses getKey(). With its default null key, any bean with this exact path
        // matches.
        T parentNode = findBean(hierarchyPath, getKey());

        if (parentNode == null) {
            parentNode = createFromPath(hierarchyPath);
            // The new node is added at top level first, then moved under its own parent by the
            // recursive reparentByPath call.
            getDataContainer().addItem(parentNode);
            reparentByPath(parentNode);
        }

        // Nodes that were found and nodes that were just created are expanded alike.
        if (expandOnSelect) {
            SelectableTreeGrid<T> grid = (SelectableTreeGrid<T>) getGrid();
            grid.expand(parentNode);
        }
        return parentNode;
    }

    /**
     * Megkeresi az adott hierarchia-útvonalú elemet. Ha a <i>uniqueKey</i> nem null,
     * akkor csak az ezzel a kulccsal rendelkező elemet adja vissza.
     *
     * @param absoluteHierarchyPath Abszolút hierarchia-útvonal
     * @param uniqueKey A kulcs, vagy null
     */
    protected T findBean(String absoluteHierarchyPath, Object uniqueKey) {
        // This is a linear scan over all container items. The first match in the container's item
        // order wins, so when paths are duplicated the later beans are never returned.
        for (T element : (List<T>) getDataContainer().getItems()) {
            if (absoluteHierarchyPath.equals(element.getHierarchyPath())
                    && matchesKey(element, uniqueKey)) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return <b>true</b>, ha a kulcs null, vagy azonos az elem kulcsával
     */
    private boolean matchesKey(T item, Object uniqueKey) {
        if (uniqueKey == null) {
            return true;
        } else {
            // Keys match only when they are the same object, because the comparison is ==.
            return keyOf(item) == uniqueKey;
        }
    }

    protected Object getKey() {
        return null;
    }

    protected Object keyOf(T item) {
        return null;
    }

    private T findOrCreateRoot() {
        // The root is the bean with an empty path, searched without a key. It is added at top
        // level and never reparented.
        T rootNode = findBean("", null);

        if (rootNode == null) {
            rootNode = createFromPath("");
            getDataContainer().addItem(rootNode);
        }
        return rootNode;
    }

    protected String displayName(T bean) {
        String hierarchyPath = bean.getHierarchyPath();
        String rootCaption = rootCaption();
        // The root caption is used only for the empty-path node and only when a caption exists.
        // Every other bean shows its leaf name.
        if (rootCaption != null && hierarchyPath.isEmpty()) {
            return rootCaption;
        } else {
            return HierarchyUtils.leafName(bean);
        }
    }

    protected void handleDrop(T dragged, GridDropEvent<T> event) {
        // Only the captioned root is protected from dragging. Without a caption, an empty-path
        // bean can be moved like any other.
        if (dragged.getHierarchyPath().isEmpty() && rootCaption() != null) {
            Notification.show("Cannot move the root node");
        } else {
            super.onDrop(dragged, event);
        }
    }

    @Override
    protected boolean allowsRootDrop() {
        return rootCaption() != null;
    }

    protected void reparentPath(T dragged, T dropTarget) {
        // The superclass drop handling runs before the dragged bean's path is rewritten.
        super.afterDrop(dragged, dropTarget);

        // A drop with no target reduces the path to the leaf name alone. Otherwise the leaf is
        // re-based under the target's path.
        if (dropTarget == null) {
            dragged.setHierarchyPath(HierarchyUtils.leafName(dragged));
        } else {
            String parentPath = dropTarget.getHierarchyPath();
            dragged.setHierarchyPath(HierarchyUtils.replaceParent(dragged, parentPath));
        }
    }

    public List<T> getItemList() {
        // Returns a new ArrayList, so adding to or removing from it leaves the bean list
        // unchanged.
        return new ArrayList<>(getBeanList());
    }

    @Override
    protected void afterDrop(Bean other, Bean getContainedBean) {
        T dragged = (T) other;
        T dropTarget = (T) getContainedBean;

        reparentPath(dragged, dropTarget);
    }

    @Override
    protected void onDrop(Bean dragged, GridDropEvent event) {
        handleDrop((T) dragged, event);
    }

    @Override
    protected void onBeanChanged(Bean item) {
        updateChildPaths((T) item);
    }

    @Override
    protected void loadBean(Bean item) {
        reparentByPath((T) item);
    }

    @Override
    protected void initNewBean(Bean item) {
        assignHierarchyPath((T) item);
    }

}
