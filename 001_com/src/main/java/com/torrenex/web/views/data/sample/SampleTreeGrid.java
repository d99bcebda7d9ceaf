/*
 * Turns a CallTreeNode hierarchy into grid items shown in a tree grid with a method column and a
 * time-bar column. loadTree builds the items into a fresh FilterCriteria, activates it and then
 * expands the whole tree. For a RootNode, each top-level child gets its subtree placed under an
 * extra CumulatedBacktracesItem container. Otherwise the nodes are copied one to one. Each node
 * becomes an item type picked by marker class names. The root node is kept so getExporter can hand
 * it to a CallTreeExporter. Subclasses can change expansion, tree type and node building through
 * the protected hooks.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.report.CallTreeExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.common.widgets.TreeUtil;
import com.torrenex.web.views.data.calltree.AbstractSampleTreeItem;
import com.torrenex.web.views.data.calltree.CumulatedBacktracesItem;
import com.torrenex.web.views.data.calltree.FilteredMethodsItem;
import com.torrenex.web.views.data.calltree.MethodTreeItem;
import com.torrenex.web.views.data.calltree.TransactionDurationItem;
import com.torrenex.web.views.data.calltree.UnsampledTimeItem;
import com.torrenex.web.views.data.calltree.VmItem;
import com.torrenex.web.views.data.packagefilter.PackageFilterPanel;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.SerializableComparator;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;

/**
 * A tree grid displaying sampling call tree data.
 */
public class SampleTreeGrid extends AbstractTreeGridView<AbstractSampleTreeItem> implements com.torrenex.web.views.export.ExportSource {
    public static final String SAMPLES_TREE_GRID_ID = "samplesTreeGrid";

    /**
     * When true, ".below" marker nodes skip the duration item and become plain MethodTreeItems.
     */
    private boolean hideBelowNodes;
    /**
     * Null until loadTree runs; getExporter passes it as is.
     */
    private CallTreeNode rootNode;
    private Grid.Column<AbstractSampleTreeItem, HorizontalBarState> timeColumn;

    public SampleTreeGrid(boolean hideBelowNodes) {
        this.hideBelowNodes = hideBelowNodes;
        // The flag is set before initTreeGrid so that later item creation sees it.
        initTreeGrid();
    }

    @Override
    protected FilterBar<?> createCaptionHelper() {
        return new PackageFilterPanel(this);
    }

    public boolean isRemoveIntermediateNodes() {
        return TorrenexApplication.getInstance().getViewSettings().getPackageSearchSettings().isRemoveIntermediateNodes();
    }

    @Override
    protected String getIdPrefix() {
        return SAMPLES_TREE_GRID_ID;
    }

    @Override
    protected void initTreeGrid() {
        super.initTreeGrid();
        // Sorting needs timeColumn, which is assigned only in initColumns, so this default
        // descending sort depends on that having run by this point.
        sort(timeColumn, SortDirection.DESCENDING);
    }

    @Override
    protected void initColumns() {
        // The method column is the tree column; it cannot be sorted, is at least 300 pixels wide
        // and takes the remaining width.
        setHierarchyColumn(addColumn((ValueProvider<AbstractSampleTreeItem, String> & Serializable)item->
                prefixWithIcon(item.getHtmlLabel(),item), new HtmlRenderer()).
                setCaption("Method").setSortable(false).setMinimumWidthFromContent(false).setMinimumWidth(300).
                setExpandRatio(1));

        // The bar state is only rendered; sorting compares the raw getTime values as longs, so a
        // node with time 500 sorts above one with 200 in descending order.
        timeColumn = addColumn((ValueProvider<AbstractSampleTreeItem, HorizontalBarState> & Serializable)item -> item.getBarState(),
            new HorizontalBarRenderer()).setCaption("Time").
                setComparator((SerializableComparator<AbstractSampleTreeItem> & Serializable)(o1,o2)->
                    Long.compare(o1.getTime(),o2.getTime())).setWidth(400);
    }

    /**
     * Configures and loads the tree using the given root node.
     * @param root the root node to be used.
     */
    public void loadTree(CallTreeNode root) {
        rootNode = root;
        // A new FilterCriteria is built over the data provider on each load. The items are added
        // to it and it is then activated with the false flag.
        FilterCriteria filter = new FilterCriteria(getDataProvider());
        // Only a RootNode gets the extra per-child backtrace containers; any other node is copied
        // directly under the filter.
        if(root instanceof CallTreeNode.RootNode) {
            addTopLevelNodes(root,filter);
        }else {
            addNodes(root,filter);
        }
        setActiveFilter(filter, false);
        if(shouldExpandAll()) {
            expandAll();
        }
    }

    protected boolean shouldExpandAll() {
        return true;
    }

    @Override
    protected TreeDataProvider2<AbstractSampleTreeItem> createDataProvider() {
        // Items are held by a SampleTimeTracker instead of the base provider.
        return new SampleTimeTracker();
    }

    private void addTopLevelNodes(CallTreeNode node, HierarchyItem parent) {
        for(CallTreeNode child: node.<CallTreeNode>children()) {
            AbstractSampleTreeItem item = createItem(child);
            // Top-level items are set expanded. A child without children gets no container.
            item.setExpanded(true);
            parent.addChild(item);
            if(child.getChildCount()>0) {
                CumulatedBacktracesItem container = new CumulatedBacktracesItem();
                item.addChild(container);
                // The whole subtree of this child goes under the container, not directly under its
                // item.
                addNodes(child, container);
            }
        }
    }

    /**
     * Recursion depth follows the depth of the call tree, and each child is added to the parent
     * before its own children are filled in.
     */
    protected void addNodes(CallTreeNode node, HierarchyItem parent) {
        for(CallTreeNode child: node.<CallTreeNode>children()) {
            AbstractSampleTreeItem item = createItem(child);
            parent.addChild(item);
            if(child.getChildCount()>0) {
                addNodes(child, item);
            }
        }
    }

    private AbstractSampleTreeItem createItem(CallTreeNode node) {
        // Markers are checked in order. Any name not matched, including ".below" when
        // hideBelowNodes is true, becomes a MethodTreeItem. For ".remote_vm", the label comes from
        // the method name.
        String className = node.getClassName();
        if(className.equals(".policy_detection")) {
            return new UnsampledTimeItem(node.getTime());
        }
        if(className.equals(".filtered")) {
            return new FilteredMethodsItem(node.getTime());
        }
        if(className.equals(".below") && !hideBelowNodes) {
            return new TransactionDurationItem(node.getTime());
        }
        if(className.equals(".remote_vm")) {
            return new VmItem(node.getMethodName(),node.getTime());
        }
        return new MethodTreeItem(node);
    }

    @Override
    protected TreeUtil.SelectionNode createExpansionState() {
        return new TreeUtil.SelectionNode(null);
    }

    @Override
    public ExportSource getExporter() {
        // A new exporter is built on every call, using the tree type hook and the latest root.
        return new CallTreeExporter(getTreeType(), rootNode);
    }

    protected CallTreeExporter.TreeView getTreeType() {
        return CallTreeExporter.TreeView.CALL_TREE;
    }

    @Override
    public String getFileName() {
        return "sampleCallTree";
    }

}
