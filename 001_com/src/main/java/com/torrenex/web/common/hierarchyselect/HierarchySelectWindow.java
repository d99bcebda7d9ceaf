/*
 * Builds a dialog around a subclass-supplied HierarchyTreeGrid, optionally wrapped with a side
 * panel, a multi-select hint and a filter bar, and hands the chosen nodes to a SelectionListener2
 * when OK is pressed. Each selection change re-evaluates the OK button. It is enabled only when at
 * least one node is selected and every selected node passes isSelectable. In single-select mode, a
 * double-click on a selectable node records it as the last clicked node and confirms at once, and
 * that node then wins over the grid selection. open clears that record and the grid selection
 * before showing the window.
 */
package com.torrenex.web.common.hierarchyselect;

import com.welneria.framework.events.StringUtil;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.filterbar.SearchFilterBar;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.widgets.CommentText;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.DoubleClickListener;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Dialog with a tree hierarchy from which the user selects one or more
 * elements. The selection can be restricted by overriding
 * {@link #isSelectable(HierarchyNode)}.
 * 
 * Optionally, a side panel with actions can be added. To enable, mark
 * {@link #hasSidePanel()} as true and add the actions in
 * {@link #configureSidePanel(ToolbarPanel)}.
 */
public abstract class HierarchySelectWindow extends ButtonDialog {

    private HierarchyTreeGrid treeGrid;
    private SelectionListener2 listener;
    /**
     * Set only by a double-click in single-select mode and cleared only in open. While set,
     * getSelectedItems returns it instead of the grid selection.
     */
    private HierarchyNode lastClicked;
    private SearchFilterBar filterField;

    /**
     * Create a window with a given selection listener, if listener is null and
     * the HierarchySelectWindow implements SelectionListener2 then the
     * implemented listener will be used.
     */
    protected HierarchySelectWindow(SelectionListener2 listener) {
        // A null listener falls back to the window itself when it implements SelectionListener2;
        // otherwise the field stays null.
        if (listener == null && this instanceof SelectionListener2) {
            this.listener = (SelectionListener2) this;
        } else {
            this.listener = listener;
        }
    }

    /**
     * Create the tree grid.
     */
    protected abstract HierarchyTreeGrid createTreeGrid();

    /**
     * Get the plural or singular name of the item.
     */
    protected abstract String getItemName(boolean plural);

    @Override
    public void initWindow() {
        super.initWindow();
        // Sets the OK button state from the current selection, so with nothing selected it starts
        // disabled.
        updateSelection();
    }

    @Override
    public void open() {
        lastClicked = null;
        // Dropping the old double-click and selection stops a reopened dialog from confirming
        // nodes left over from its previous use.
        treeGrid.deselectAll();
        super.open();
    }

    @Override
    protected void buildContent(VerticalLayout layout) {
        // The filter bar is created before the tree grid, so createTreeGrid can already reach it
        // through getFilterField. Its callback reloads the grid.
        if (hasFilter()) {
            filterField = new SearchFilterBar(() -> treeGrid.reload());
        }
        treeGrid = createTreeGrid();
        if (isMultiSelect()) {
            treeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        }
        // Every selection change recomputes the OK button through updateSelection.
        treeGrid.addSelectionListener((SelectionListener & Serializable) e -> updateSelection());
        // Double-click confirmation exists only in single-select mode, and nodes rejected by
        // isSelectable are ignored.
        if (!isMultiSelect()) {
            treeGrid.addItemClickListener(new DoubleClickListener<HierarchyNode>() {
                @Override
                protected void onDoubleClick(Grid.ItemClick<HierarchyNode> event) {
                    HierarchyNode selectedItem = event.getItem();
                    if (isSelectable(selectedItem)) {
                        lastClicked = selectedItem;
                        onOk();
                    }
                }
            });
        }
        layout.setSpacing(true);
        addTopContent(layout);
        // Wrappers nest from the inside out: the side panel next to the grid, then the hint below
        // it, then the filter bar below that. The outermost component takes all spare height.
        Component mainContent = wrapWithSidePanel(treeGrid);
        if (isMultiSelect()) {
            mainContent = wrapWithHint(mainContent);
        }
        if (hasFilter()) {
            mainContent = wrapWithFilter(mainContent);
        }
        layout.addComponent(mainContent);
        layout.setExpandRatio(mainContent, 1.0f);
        addBottomContent(layout);
    }

    protected boolean isMultiSelect() {
        return false;
    }

    protected boolean hasFilter() {
        return false;
    }

    public SearchFilterBar getFilterField() {
        return filterField;
    }

    private Component wrapWithHint(Component grid) {
        VerticalLayout layout = new CompactLayout();
        layout.setSizeFull();
        layout.addComponent(grid);
        layout.setExpandRatio(grid, 1.0f);
        layout.addComponent(new CommentText("Ctrl-left clicking " + StringUtil.withArticle(getItemName(false)) + " adds it to the selection, selections are recursive"));
        return layout;
    }

    private Component wrapWithFilter(Component grid) {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setSizeFull();
        layout.addComponent(grid);
        layout.setExpandRatio(grid, 1.0f);
        // The filter bar sits under the grid. filterField is non-null here because this is only
        // called when hasFilter is true, the same condition under which the field was created.
        layout.addComponent(filterField);
        return layout;
    }

    protected void addTopContent(VerticalLayout layout) {
    }

    protected void addBottomContent(VerticalLayout layout) {
    }

    protected void updateSelection() {
        updateOkButton(getSelectedItems());
    }

    protected HierarchyTreeGrid getTreeGrid() {
        return treeGrid;
    }

    protected Set<HierarchyNode> getSelectedItems() {
        Set<HierarchyNode> selectedItems = treeGrid.getSelectedItems();
        // Example: with grid selection {A} and lastClicked B, this returns {B}; with no
        // double-click it returns the single grid item. An empty grid selection is returned as is,
        // even if lastClicked is set.
        if (!isMultiSelect() && !selectedItems.isEmpty()) {
            // In single-select mode, a double-clicked node takes precedence.
            return Collections.singleton(lastClicked != null ? lastClicked : selectedItems.iterator().next());
        }
        return selectedItems;
    }

    protected void updateOkButton(Set<HierarchyNode> selectedItems) {
        getButtonBar().getOkButton().setEnabled(areAllSelectable(selectedItems));
    }

    protected Component wrapWithSidePanel(HierarchyTreeGrid treeGrid) {
        if (!hasSidePanel()) {
            return treeGrid;
        }
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(false);
        layout.setSizeFull();
        layout.addComponent(treeGrid);
        layout.setExpandRatio(treeGrid, 1.0f);
        layout.addComponent(buildSidePanel());
        return layout;
    }

    private Component buildSidePanel() {
        ToolbarPanel panel = new ToolbarPanel(ToolbarPanel.Orientation.VERTICAL);
        panel.setIdPrefix(getSidePanelId());
        configureSidePanel(panel);
        return panel;
    }

    protected void configureSidePanel(ToolbarPanel panel) {
    }

    protected String getSidePanelId() {
        // Uses the concrete class name as the id prefix for the side panel buttons.
        return getClass().getName();
    }

    protected boolean hasSidePanel() {
        return false;
    }

    private boolean areAllSelectable(Set<HierarchyNode> selectedItems) {
        // An empty selection counts as not selectable, which keeps OK disabled until something is
        // chosen.
        if (selectedItems.size() == 0) {
            return false;
        }
        for (HierarchyNode node : selectedItems) {
            if (!isSelectable(node)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isSelectable(HierarchyNode selectedItem) {
        return true;
    }

    @Override
    protected String getTitle() {
        // Uses the plural item name when multi-select is on and the singular otherwise.
        return "Select " + StringUtil.capitalizeWords(getItemName(isMultiSelect()));
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("browse.svg", isMultiSelect() ? "Select one or more " + getItemName(true) : "Select " + StringUtil.withArticle(getItemName(false)), getHelpText());
    }

    @Override
    protected String getDefaultWidth() {
        return "45em";
    }

    /**
     * Override to provide a help text for the dialog header, return null to
     * avoid help text.
     */
    protected String getHelpText() {
        return null;
    }

    /**
     * Collect the mapped mementos of the given node and of all nodes below it.
     * Nodes without a memento are skipped.
     * 
     * Note: This method iterates over all nodes of the grid.
     * 
     * @param parent
     *            the parent node
     * @param mapper
     *            the mapping function
     */
    protected <M> List<M> collectChildValues(HierarchyNode parent, Function<Object, M> mapper) {
        HierarchyTreeGrid treeGrid = getTreeGrid();
        String parentPath = parent.getHierarchyPath();
        // Appending the separator keeps sibling prefixes apart: with separator '/' and parent
        // "a/b", the paths "a/b" and "a/b/c" match but "a/bc" does not.
        String childPath = parentPath + treeGrid.getPathSeparator();
        List<M> result = new ArrayList<>();
        // Scans every node known to the grid, so the cost grows with the whole tree, and results
        // follow that collection's iteration order.
        for (HierarchyNode node : treeGrid.getAllNodes()) {
            String hierarchyPath = node.getHierarchyPath();
            if (node.getMemento() != null && (hierarchyPath.equals(parentPath) || hierarchyPath.startsWith(childPath))) {
                result.add(mapper.apply(node.getMemento()));
            }
        }
        return result;
    }

    @Override
    public void onOk() {
        // The base OK handling runs before the listener is notified.
        super.onOk();
        Set<HierarchyNode> selectedRows = getSelectedItems();
        // The set is copied into a list in its iteration order; no sorting happens.
        List<HierarchyNode> sorted = new ArrayList<>();
        for (HierarchyNode node : selectedRows) {
            sorted.add(node);
        }
        listener.selectionPerformed(sorted);
    }

}
