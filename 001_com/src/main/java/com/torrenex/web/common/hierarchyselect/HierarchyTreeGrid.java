/*
 * Builds a tree grid from flat path strings. Subclasses call addNode or addNodeWithValue from
 * populate, and each path is split at getPathSeparator so that missing ancestor nodes are created
 * and counts roll up to them. knownNodes maps each node to itself so that a path added again can
 * be found and merged, while treeData holds the parent links that the TreeDataProvider shows.
 * postConstruct does the one-time setup and ends with reload, which clears both structures, takes
 * a fresh filter matcher and calls populate again. Sorting puts branches before leaves and then
 * orders by the last path segment.
 */
package com.torrenex.web.common.hierarchyselect;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.vaadin.CustomTreeGrid;
import com.torrenex.web.common.CustomGridContextMenu;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.views.widgets.NumberFormatter;
import com.vaadin.contextmenu.GridContextMenu;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.server.Page;
import com.vaadin.server.SerializableComparator;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.components.grid.SingleSelectionModel;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public abstract class HierarchyTreeGrid extends CustomTreeGrid<HierarchyNode> {

    public static final String GRID_ID = "hierarchyTreeGrid";

    private FilterBar filter;
    /**
     * Taken from the filter bar on each reload; it stays null when no filter bar was given. Only
     * nodes with a memento are tested against it.
     */
    private Matcher filterMatcher;
    private TreeData<HierarchyNode> treeData;
    /**
     * Keyed by node equality, so a lookup with a freshly created node finds the stored instance
     * with the same path (and the same memento, when that is significant).
     */
    private Map<HierarchyNode, HierarchyNode> knownNodes = new HashMap<>();

    protected abstract void populate();

    public abstract char getPathSeparator();

    protected HierarchyTreeGrid() {
        this(null);
    }

    protected HierarchyTreeGrid(FilterBar filter) {
        this.filter = filter;
        setId(GRID_ID);
    }

    protected void postConstruct() {
        setSizeFull();
        setHeightMode(HeightMode.ROW);
        // For example, the default 14 rows become 7 when the browser window is under 600 pixels
        // high.
        setHeightByRows(limitRows(getDefaultRowCount()));
        setSelectionMode(SelectionMode.SINGLE);
        ((SingleSelectionModel<?>) getSelectionModel()).setDeselectAllowed(false);
        treeData = new TreeData<>();
        TreeDataProvider<HierarchyNode> dataProvider = new TreeDataProvider<>(treeData);
        // The grid and the provider share one TreeData instance, which reload and populate later
        // change in place.
        setTreeData(treeData);
        dataProvider.setSortComparator((SerializableComparator<HierarchyNode> & Serializable) (left, right) -> {
            // Nodes with children come first, then sort by name if sortable.
            boolean leftBranch = hasChildren(left);
            boolean rightBranch = hasChildren(right);
            if (leftBranch && !rightBranch) {
                return -1;
            } else if (!leftBranch && rightBranch) {
                return 1;
            } else {
                if (isSortable()) {
                    // Ties among branches or among leaves compare display names. For example,
                    // "b/a" (shown as "a") sorts before "a/z" (shown as "z") because only the last
                    // segments are compared.
                    return getDisplayName(left).compareTo(getDisplayName(right));
                }
                return 0;
            }
        });
        setDataProvider((DataProvider<HierarchyNode, ?>) dataProvider);
        CustomGridContextMenu<HierarchyNode> menu = new CustomGridContextMenu<>(this);
        menu.addBodyListener((CustomGridContextMenu.SerializableGridContextMenuOpenListener & Serializable) e -> {
            // Menu items are rebuilt on every open so they match the row that was clicked.
            menu.removeItems();
            addContextMenuItems(menu, (HierarchyNode) e.getItem());
        });
        Column<HierarchyNode, String> nameColumn = addColumn(this::getNameHtml, new HtmlRenderer())
            .setCaption(getNameCaption())
            .setSortable(isSortable())
            .setResizable(false)
            .setExpandRatio(1);
        if (hasCountColumn()) {
            addColumn(this::getValue)
                .setCaption(getCountCaption())
                .setSortable(isSortable())
                .setWidth(100)
                .setResizable(false)
                .setComparator((SerializableComparator<HierarchyNode> & Serializable) (left, right) -> {
                    // The count column sorts numerically on the raw count, not on the formatted
                    // text.
                    return Integer.compare(left.getCount(), right.getCount());
                });
        }
        if (isSortable()) {
            sort(nameColumn, SortDirection.ASCENDING);
        }
        reload();
    }

    public Collection<HierarchyNode> getAllNodes() {
        // Returns the live key set, so it reflects the nodes of the most recent populate run.
        return knownNodes.keySet();
    }

    protected boolean isSortable() {
        return true;
    }

    private boolean hasChildren(HierarchyNode node) {
        return !treeData.getChildren(node).isEmpty();
    }

    private int limitRows(int defaultRowCount) {
        if (Page.getCurrent().getBrowserWindowHeight() < 600) {
            return Math.min(defaultRowCount, 7);
        }
        return defaultRowCount;
    }

    protected int getDefaultRowCount() {
        return 14;
    }

    public void reload() {
        // Clearing the selection first keeps it from pointing at nodes that are about to
        // disappear.
        deselectAll();
        treeData.clear();
        knownNodes.clear();
        // Without a filter bar the matcher is never set and stays null, so no node is filtered.
        if (filter != null) {
            filterMatcher = filter.getMatcher();
        }
        populate();
        getDataProvider().refreshAll();
        if (filterMatcher != null) {
            // Expand everything while a filter is active.
            expandAll();
        }
    }

    protected boolean hasCountColumn() {
        return true;
    }

    protected String getCountCaption() {
        return "Count";
    }

    protected String getNameCaption() {
        return "Name";
    }

    protected HierarchyNode addNode(String hierarchyPath, int count) {
        return addNodeWithValue(hierarchyPath, count, null);
    }

    protected HierarchyNode addNodeWithValue(String hierarchyPath, int count, Object memento) {
        return findOrAddNode(hierarchyPath, count, memento, false);
    }

    /**
     * Adds a new node with given parameters. If an equivalent node without
     * memento exists already, then its count and the counts of its ancestors
     * are increased by the given count.
     * 
     * @param hierarchyPath
     *            the hierarchy path used to create the node
     * @param count
     *            the element count in this node.
     * @param memento
     *            a memento value used in the creation or null if no value is
     *            necessary
     * @return returns the added or matching existing node, or null if the node
     *         does not match the filter
     */
    protected HierarchyNode findOrAddNode(String hierarchyPath, int count, Object memento, boolean asParent) {
        if (filterMatcher != null && memento != null) {
            // Only nodes with a memento are filtered, parent nodes are kept.
            filterMatcher.reset(hierarchyPath);
            // find looks for a match anywhere in the path, so the pattern need not match the whole
            // path.
            if (!filterMatcher.find()) {
                return null;
            }
        }
        HierarchyNode result = createNode(hierarchyPath, count, memento, asParent);
        if (memento != null) {
            // Nodes with a memento are always added, never merged.
            registerNode(result, count);
            return result;
        }
        HierarchyNode existing = knownNodes.get(result);
        if (existing == null) {
            registerNode(result, count);
            return result;
        }
        // Example with separator '/': after "a/b" with 3 has created root "a" with 3, adding "a/c"
        // with 2 reaches this line for "a" through registerNode and raises "a" to 5.
        addCountToAncestors(existing, count);
        return existing;
    }

    /**
     * Adds the same count to the node and then to each ancestor through treeData.getParent,
     * stopping once isValidParentPath rejects the parent path.
     */
    private void addCountToAncestors(HierarchyNode node, int count) {
        node.addCount(count);
        String nodePath = node.getHierarchyPath();
        String parentPath = parentPathOf(nodePath);
        if (isValidParentPath(parentPath)) {
            // Update parent counts.
            addCountToAncestors(treeData.getParent(node), count);
        }
    }

    protected HierarchyNode createNode(String hierarchyPath, int count, Object memento, boolean asParent) {
        if (isPlainNode()) {
            return new HierarchyNode(hierarchyPath, count, memento);
        }
        return new FlatHierarchyNode(hierarchyPath, count, memento);
    }

    protected boolean isPlainNode() {
        return true;
    }

    /**
     * The node goes into knownNodes first. The parent is then found or created, which inserts it
     * into treeData, so it exists there before the child is attached below it.
     */
    private void registerNode(HierarchyNode child, int count) {
        knownNodes.put(child, child);
        String childPath = child.getHierarchyPath();
        String parentPath = parentPathOf(childPath);
        if (isValidParentPath(parentPath)) {
            // Adding the parent also updates the counts of all ancestors.
            HierarchyNode parent = findOrAddNode(parentPath, count, null, true);
            treeData.addItem(parent, child);
        } else {
            treeData.addRootItems(child);
        }
    }

    /** Do not add the filler root node to the grid. */
    private boolean isValidParentPath(String parentPath) {
        // "" is a valid parent only when a root label is shown. Null comes from an empty path,
        // which has no parent.
        return parentPath != null && (!parentPath.isEmpty() || hasRootLabel());
    }

    private String getValue(HierarchyNode node) {
        int count = node.getCount();
        if (node.getMemento() != null && count == 1) {
            // A single leaf shows no count.
            return "";
        }
        return NumberFormatter.formatNumber(count);
    }

    private String parentPathOf(String hierarchyPath) {
        // Examples with separator '/': "a/b/c" gives "a/b", "a" gives "", and "" gives null.
        if (hierarchyPath.isEmpty()) {
            return null;
        }
        int lastSeparator = hierarchyPath.lastIndexOf(getPathSeparator());
        if (lastSeparator > -1) {
            return hierarchyPath.substring(0, lastSeparator);
        }
        // Without a separator the parent is the empty root path.
        return "";
    }

    private String getNameHtml(HierarchyNode node) {
        StringBuilder builder = new StringBuilder();
        appendName(node, builder);
        return builder.toString();
    }

    protected void appendName(HierarchyNode node, StringBuilder builder) {
        // The display name is escaped because the name column uses an HtmlRenderer.
        NameFormatter.appendEscaped(builder, getDisplayName(node));
    }

    private String getDisplayName(HierarchyNode node) {
        // Make sure displayName is always just the node at the end.
        String hierarchyPath = node.getHierarchyPath();
        // The empty path is the root node, shown with getRootLabel when root labelling is on.
        // Otherwise only the last segment is shown, so "a/b/c" displays as "c".
        if (hierarchyPath.isEmpty() && hasRootLabel()) {
            return getRootLabel();
        }
        int lastSeparator = hierarchyPath.lastIndexOf(getPathSeparator());
        if (lastSeparator > -1) {
            return hierarchyPath.substring(lastSeparator + 1);
        }
        return hierarchyPath;
    }

    protected boolean hasRootLabel() {
        return false;
    }

    protected String getRootLabel() {
        return "Root";
    }

    /**
     * Override this method to add context menu items for the given item.
     */
    protected void addContextMenuItems(GridContextMenu<HierarchyNode> menu, HierarchyNode selectedItem) {
    }

    protected HierarchyNode getSelectedNode() {
        Set<HierarchyNode> selectedItems = getSelectedItems();
        // Returns null when nothing is selected, otherwise the first element the selected set
        // yields.
        if (selectedItems.size() == 0) {
            return null;
        }
        return selectedItems.iterator().next();
    }

}
