/*
 * Captures tree state as tries of item handles and reapplies it by walking the data provider
 * again. matchingTree and selectionTree build such a trie; expandMatching and selectMatching
 * compare each visited item's handle path with one to expand inner nodes or select leaves. Each
 * walk pushes a handle on enter and pops it on leave; a Stack iterates bottom to top, so it reads
 * as an outermost-first path.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.vaadin.data.SelectionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class TreeUtil {
    private TreeUtil() {}

    /**
     * Adapter giving the helpers a data provider, a filter predicate, an expand action and the
     * selection model of one tree view.
     */
    public interface HierarchicalSource<T extends HierarchyItem> {
        TreeDataProvider2<T> getDataProvider();

        boolean matches(T item);

        void expand(Collection<T> items);

        SelectionModel<T> getSelectionModel();
    }

    /**
     * Trie of handles; the root's key is null, every other node's key is one handle, and paths
     * sharing a prefix share nodes.
     */
    public static class SelectionNode {
        private Object key;
        private List<SelectionNode> children = new ArrayList<>();

        public SelectionNode(Object key) {
            this.key = key;
        }

        /**
         * Reuses a child whose key equals childKey, so adding the same path twice creates nothing
         * new.
         */
        public SelectionNode getOrAddChild(Object childKey) {
            SelectionNode existing = findChild(childKey);
            if (existing == null) {
                existing = new SelectionNode(childKey);
                children.add(existing);
            }
            return existing;
        }

        /**
         * Linear scan; childKey must not be null because equals is called on it.
         */
        public SelectionNode findChild(Object childKey) {
            for (SelectionNode child : children) {
                if (childKey.equals(child.key)) {
                    return child;
                }
            }
            return null;
        }

        public void addPath(Collection<Object> path) {
            SelectionNode current = this;
            for (Object key : path) {
                current = current.getOrAddChild(key);
            }
        }

        /**
         * False when the path leaves the trie; an empty path tests the root itself.
         */
        public boolean hasChildrenAt(Collection<Object> path) {
            SelectionNode current = this;

            for (Object key : path) {
                current = current.findChild(key);
                if (current == null) {
                    return false;
                }
            }

            if (current.children.size() > 0) {
                return true;
            }
            return false;
        }

        /**
         * True only for an existing node with no children; a missing path gives false.
         */
        public boolean isLeafAt(Collection<Object> path) {
            SelectionNode current = this;

            for (Object key : path) {
                current = current.findChild(key);
                if (current == null) {
                    return false;
                }
            }

            if (current.children.size() == 0) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "id=" + key + ", " + children;
        }
    }

    public static <T extends HierarchyItem> SelectionNode matchingTree(HierarchicalSource<T> selectionSource) {
        TreeDataProvider2<T> treeDataProvider = selectionSource.getDataProvider();
        SelectionNode result = new SelectionNode(null);
        treeDataProvider.getRoot().findValue(treeDataProvider.getItemType(), new HierarchyItem.HierarchyVisitor<T>() {
            Stack<Object> path = new Stack<>();

            @Override
            public void enter(T item) {
                path.push(item.getHandle());
                // E.g. a parent A with children is recorded as A, its matching leaf B is not
                // recorded, and its failing leaf C is recorded as A, C.
                if (item.hasChildren() || !selectionSource.matches(item)) {
                    result.addPath(path);
                }
            }

            @Override
            public boolean descend(T item) {
                return selectionSource.matches(item);
            }

            @Override
            public void leave(T item) {
                path.pop();
            }
        });

        return result;
    }

    public static <T extends HierarchyItem> void expandMatching(SelectionNode selection, HierarchicalSource<T> selectionSource) {
        TreeDataProvider2<T> treeDataProvider = selectionSource.getDataProvider();
        treeDataProvider.getRoot().findValue(treeDataProvider.getItemType(), new HierarchyItem.HierarchyVisitor<T>() {
            Stack<Object> path = new Stack<>();

            @Override
            public boolean descend(T item) {
                // Tested against the path as it stands when called, so the walk follows only
                // branches the selection trie records with children.
                return selection.hasChildrenAt(path);
            }

            @Override
            public void leave(T item) {
                path.pop();
            }

            @Override
            public void enter(T item) {
                path.push(item.getHandle());
                if (selection.hasChildrenAt(path)) {
                    selectionSource.expand(Collections.singleton(item));
                }
            }
        });
    }

    public static <T extends HierarchyItem> SelectionNode selectionTree(HierarchicalSource<T> selectionSource) {
        return pathsToTree(selectionSource.getSelectionModel().getSelectedItems());
    }

    /**
     * For each item, handles are collected from the item up through getParent until null, then
     * reversed: C under B under A gives C, B, A, then A, B, C.
     */
    private static <T extends HierarchyItem> SelectionNode pathsToTree(Collection<T> paths) {
        SelectionNode tree = new SelectionNode(null);

        for (T item : paths) {
            List<Object> path = new ArrayList<>();

            HierarchyItem current = item;
            do {
                path.add(current.getHandle());
                current = current.getParent();
            } while (current != null);

            Collections.reverse(path);
            tree.addPath(path);
        }

        return tree;
    }

    public static <T extends HierarchyItem> void selectMatching(SelectionNode selection, HierarchicalSource<T> selectionSource) {
        List<T> selected = new ArrayList<>();
        TreeDataProvider2<T> treeDataProvider = selectionSource.getDataProvider();
        treeDataProvider.getRoot().findValue(treeDataProvider.getItemType(), new HierarchyItem.HierarchyVisitor<T>() {
            Stack<Object> path = new Stack<>();

            @Override
            public void enter(T item) {
                path.push(item.getHandle());

                // Only items at leaf positions of the trie are selected; inner nodes just guide
                // the walk.
                if (selection.isLeafAt(path)) {
                    selected.add(item);
                }
            }

            @Override
            public boolean descend(T item) {
                return selection.hasChildrenAt(path);
            }

            @Override
            public void leave(T item) {
                path.pop();
            }
        });

        // Selection happens after the walk ends, so no selection change occurs during traversal;
        // each item is selected by its own call.
        for (T item : selected) {
            selectionSource.getSelectionModel().select(item);
        }
    }
}
