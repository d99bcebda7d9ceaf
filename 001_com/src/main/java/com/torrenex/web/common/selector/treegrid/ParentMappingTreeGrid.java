/*
 * Manages a tree grid of beans whose parent is not recorded in the bean itself. Callers record a
 * pending parent with mapParent, and when the bean is loaded that entry is removed and applied to
 * the TreeData. Until then, getRelatedBeans uses the recorded parent to find the bean's siblings.
 * Drops are adjusted so that a bean of the same class lands as a sibling and a bean of a different
 * class lands as a child.
 */
package com.torrenex.web.common.selector.treegrid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.SelectorModel;
import com.vaadin.data.TreeData;
import com.vaadin.shared.ui.grid.DropLocation;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Törzs osztály nem-hierarchikus fák számára. A szülőre mutató hivatkozásokat külön kezeli,
 * és a bean betöltésekor állítja be a TreeData-ban.
 */
public abstract class ParentMappingTreeGrid<T extends Bean, M extends SelectorModel> extends TreeGridSelector<T, M> {

    /**
     * Keys are held weakly, so the entry of a bean that is never loaded and no longer referenced
     * can disappear. Lookups use the beans' equals and hashCode.
     */
    private Map<T, T> parentMap = new WeakHashMap<>();

    protected void mapParent(T item, T parent) {
        parentMap.put(item, parent);
    }

    @Override
    protected DropLocation adjustDropLocation(DropLocation loc, T dragged, T dropTarget) {
        if (loc == DropLocation.ON_TOP) {
            // The exact runtime classes are compared, so a subclass counts as a different class.
            if (dragged.getClass() == dropTarget.getClass()) {
                // testvérként alá
                return DropLocation.BELOW;
            }
        } else {
            if (dragged.getClass() != dropTarget.getClass()) {
                // gyermekként rá
                return DropLocation.ON_TOP;
            }
        }
        return loc;
    }

    @Override
    protected void loadBean(T bean) {
        // The entry is removed, so it is applied only once. A bean with no entry keeps its current
        // position.
        T mappedParent = parentMap.remove(bean);
        if (mappedParent != null) {
            getTreeData().setParent(bean, mappedParent);
        }
    }

    @Override
    public Collection<T> getRelatedBeans(T bean) {
        TreeData treeData = getTreeData();
        if (treeData.contains(bean)) {
            T beanParent = (T) treeData.getParent(bean);
            // For a root-level bean the parent is null, and TreeData returns the root items as the
            // children of null.
            return treeData.getChildren(beanParent);
        } else {
            T mappedParent = parentMap.get(bean);
            if (mappedParent != null) {
                return treeData.getChildren(mappedParent);
            } else {
                return treeData.getRootItems();
            }
        }
    }

}
