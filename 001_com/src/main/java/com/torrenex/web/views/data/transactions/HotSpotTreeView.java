/*
 * Builds a hot spot tree from transaction tree data. Each direct child of the root becomes a row,
 * and that row's subtree, when present, goes under a Cumulated backtraces group instead of
 * directly under the row.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;

/**
 * Provides formatting information for presenting hotspots in a tree structure.
 */
public class HotSpotTreeView extends HotSpotView<TransactionTreeData> {

    @Override
    public String getName() {
        return "hotspots_tree";
    }

    @Override
    protected void buildItems(FilterCriteria root, TransactionTreeData data) {
        addHotSpotItems(data.getTransactionTree(), root);
    }

    protected void addHotSpotItems(TransactionTree tree, HierarchyItem filterContext) {
        // Only the root's direct children become hot spot rows. Deeper levels are added by
        // addChildren beneath the group.
        for (TransactionTree node : tree.<TransactionTree>children()) {
            TransactionTreeItem item = new TransactionTreeNode(node);
            filterContext.addChild(item);
            // Hook called for each row right after it is attached, before the backtrace group is
            // added.
            onItemCreated(node, item);
            // Leaf hot spots get no empty group.
            if (node.getChildCount() > 0) {
                CumulatedBacktraceNode backTraceItem = new CumulatedBacktraceNode();
                item.addChild(backTraceItem);
                addChildren(node, backTraceItem);
            }
        }
    }

}
