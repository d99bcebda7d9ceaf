/*
 * Shows a JVM group's MBean telemetries as a two-level tree, with telemetry nodes at the root and
 * their line nodes beneath. loadItems makes one node per MBeanTelemetryConfig of the group;
 * onLoaded and loadBean hang a line node for each MBeanLineConfig under its telemetry. getBeanList
 * writes the tree's current children back into each telemetry's line list, and saveItems replaces
 * the group's telemetry list with the configs of the given nodes. configureGrid builds the only
 * column and the TelemetrySetSelector whose actions decorateToolbar adds, and getSetStore lazily
 * supplies the MBean browser that line forms use.
 */
package com.torrenex.web.config.recording.telemetries;

import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.treegrid.ParentMappingTreeGrid;
import com.torrenex.web.common.selector.treegrid.SelectableTreeGrid;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.config.recording.telemetries.mbeans.MBeanBrowser;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Selector to pick custom telemetries from MBeans.
 * 
 */
public class TelemetrySelector extends ParentMappingTreeGrid<TelemetryNode, TelemetryItemType> {

    public static final String TELEMETRY_SELECTOR = "telemetrySelector";
    private GroupConfig groupConfig;
    private TelemetrySetSelector telemetrySetSelector;
	private MBeanBrowser setStore;

	/**
     * Constructs a new {@link TelemetrySelector}.
     * 
     * @param groupConfig
     *            {@link GroupConfig} of the selected JVM group
     */
    public TelemetrySelector(GroupConfig groupConfig) {
        this.groupConfig = groupConfig;
        // Assigned before initSelector runs, as loadItems and saveItems read it.
        initSelector();
    }

    @Override
    public void reload() {
        // After the base reload every node is expanded, so line nodes show beneath their
        // telemetries.
        super.reload();
        ((SelectableTreeGrid) getGrid()).expandAll();
    }

    @Override
    public String getSelectorId() {
        return "telemetrySelector";
    }

    /**
     * A new telemetry is created with no parent; a new line needs exactly one selected node,
     * otherwise a warning is shown and null returned. If that node is a telemetry, the line goes
     * under it; if it is a line, the line goes under that line's parent, so a selected line "Heap"
     * under telemetry "Memory" makes "Memory" the parent.
     */
    @Override
    protected TelemetryNode getSelectedItem(TelemetryItemType type) {
        TelemetryNode parent = null;
        if (type == TelemetryItemType.LINE) {
            Set<TelemetryNode> selection = getSelected();
            if (selection.size() != 1) {
                Notification.show("Please select a telemetry first", Notification.Type.WARNING_MESSAGE); 
                return null;
            }
            TelemetryNode node = selection.iterator().next();
            if (node instanceof TelemetryConfigNode) {
                parent = node;
            } else {
                parent = getTreeData().getParent(node);
            }
        }
        TelemetryNode node = type.createNode();
        if (parent != null) {
            mapParent(node, parent);
        }
        return node;
    }

    @Override
    protected void loadBean(TelemetryNode node) {
        super.loadBean(node);
        // The line nodes are made once, when the telemetry comes into the tree; an edited
        // telemetry, which is loaded again, keeps them, and a loaded one got them in onLoaded.
        if (node instanceof TelemetryConfigNode && getTreeData().getChildren(node).isEmpty()) {
            TelemetryConfigNode configNode = (TelemetryConfigNode) node;
            SelectableTreeGrid<TelemetryNode> treeGrid = (SelectableTreeGrid<TelemetryNode>) getGrid();
            // Each line config of the telemetry becomes a node added to the data and placed under
            // it, then the telemetry is expanded to show them.
            for (MBeanLineConfig lineConfig : configNode.getTelemetryConfig().getLines()) {
                TelemetryLineNode lineNode = new TelemetryLineNode(lineConfig);
                getDataContainer().addItem(lineNode);
                getTreeData().setParent(lineNode, node);
            }
            treeGrid.expand(node);
        }
    }

    @Override
    public void onItemInserted(TelemetryNode item, Selector.SelectorAction action) {
        super.onItemInserted(item, action);
        // Only a newly created telemetry triggers the prompt; edits, and lines, do not.
        if (action == Selector.SelectorAction.CREATE) {
            if (item instanceof TelemetryConfigNode) {
            	UiUtils.showConfirmDialog("Add Telemetry Line", "A telemetry needs at least one telemetry line. Do you want to add one now?", "OK", "Cancel", choice -> {
                    if (choice == 0) {
                        // The new telemetry is selected before the line editor opens, because
                        // getSelectedItem for a line takes its parent from a single selected node.
                        select(item);
                        openEditor(TelemetryItemType.LINE);
                    }
                });
            }
        }
    }

    @Override
    protected EditFormBase<TelemetryNode> createEditForm(TelemetryItemType type) {
        return type.createSelector(this);
    }

    @Override
    protected TelemetryItemType toSelectorKey(TelemetryNode item) {
        return item.getItemType();
    }

    @Override
    protected Grid.Column<TelemetryNode, ?> getSortColumn() {
        // name column is not dynamic and created via configureGrid
        return null;
    }

    @Override
    protected void decorateTop(VerticalLayout layout) {
        super.decorateTop(layout);
        Label infoLabel = new Label("In addition to the standard telemetries and the annotated custom telemetries in your code, you can define telemetries that poll values published by MBeans", ContentMode.HTML);
        infoLabel.setWidthFull();
        layout.addComponent(infoLabel);
    }

    @Override
    protected Collection<? extends TelemetryNode> loadItems() throws RemoteException {
        List<TelemetryNode> retval = new ArrayList<>();
        for (MBeanTelemetryConfig telemetryConfig : groupConfig.getTelemetrySettings().getMbeanTelemetries()) {
            retval.add(new TelemetryConfigNode(telemetryConfig));
        }
        return retval;
    }

    @Override
    protected void onLoaded(Collection<? extends TelemetryNode> nodes) {
        super.onLoaded(nodes);
        for (TelemetryNode parentNode : nodes) {
            // The cast holds because loadItems yields only TelemetryConfigNode instances.
            TelemetryConfigNode configNode = (TelemetryConfigNode) parentNode;
            for (MBeanLineConfig lineConfig : configNode.getTelemetryConfig().getLines()) {
                TelemetryLineNode lineNode = new TelemetryLineNode(lineConfig);
                // The parent is mapped before the node is added to the data container.
                mapParent(lineNode, parentNode);
                getDataContainer().addItem(lineNode);
                // Placed under its telemetry at once, as the tree is shown before the loaded
                // beans are loaded one by one.
                loadBean(lineNode);
            }
        }
    }

    /**
     * Returns only the root telemetry nodes, but first overwrites each telemetry config's lines
     * with the configs of its children in tree order. This is how added, removed or moved lines
     * reach the config: telemetry "Memory" with children "Heap" and "NonHeap" gets setLines([Heap,
     * NonHeap]). A telemetry with no children gets an empty list.
     */
    @Override
    public List<TelemetryNode> getBeanList() {
        List<TelemetryNode> telemetries = new ArrayList<>();
        for (TelemetryNode telemetryNode : getTreeData().getRootItems()) {
            TelemetryConfigNode telemetryConfigNode = (TelemetryConfigNode) telemetryNode;
            telemetries.add(telemetryConfigNode);
            Collection<TelemetryNode> lines = getTreeData().getChildren(telemetryNode);
            List<MBeanLineConfig> lineConfigs = new ArrayList<>();
            if (lines != null) {
                for (TelemetryNode lineItem : lines) {
                    lineConfigs.add(((TelemetryLineNode) lineItem).getLineConfig());
                }
            }
            telemetryConfigNode.getTelemetryConfig().setLines(lineConfigs);
        }
        return telemetries;
    }

    @Override
    protected void saveItems(List<TelemetryNode> items) throws RemoteException {
        // The group's telemetry settings change only while isNotifying() holds; every item is cast
        // to a telemetry node, matching what getBeanList returns.
        if (isNotifying()) {
            List<MBeanTelemetryConfig> telemetries  = new ArrayList<>();
            for (TelemetryNode telemetryNode : items) {
                telemetries.add(((TelemetryConfigNode) telemetryNode).getTelemetryConfig());
            }
            groupConfig.getTelemetrySettings().setMbeanTelemetries(telemetries);
        }
    }

    @Override
    public Class<TelemetryNode> getItemClass() {
        return TelemetryNode.class;
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "telemetry items" : "telemetry item"; // $NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void configureGrid(SelectableTreeGrid<TelemetryNode> grid) {
        super.configureGrid(grid);
        // A single HTML-rendered column serves as the hierarchy column and takes all spare width.
        grid.setHierarchyColumn(grid.addColumn((ValueProvider<TelemetryNode, String> & Serializable) this::getTelemetryHtml, new HtmlRenderer())
            .setCaption("Telemetry").setMinimumWidth(250).setExpandRatio(1));
        // decorateToolbar reads this field, so it relies on configureGrid having run first.
        telemetrySetSelector = new TelemetrySetSelector(this);
    }

    @SuppressWarnings("nls")
	private String getTelemetryHtml(TelemetryNode telemetryNode) {
        StringBuilder buf = new StringBuilder();
        FontIcon icon = telemetryNode.getItemType().getIcon();
        if (icon != null) {
        	buf.append(IconHtml.toHtml(icon, IconStyle.RIGHT_SPACING));
        }
        buf.append(telemetryNode.getDescription());
        return buf.toString();
    }

    @Override
    protected void decorateToolbar(ToolbarPanel toolbar) {
        super.decorateToolbar(toolbar);
        toolbar.finish();
        toolbar.addToolbarButton(telemetrySetSelector.getAddAction());
        toolbar.addToolbarButton(telemetrySetSelector.getSaveAction());
    }

    @Override
    protected boolean isAddSupported() {
        return true;
    }

    @Override
    protected void addToolbarActions(ToolbarMenuButton addButton) {
        // One add-menu entry per TelemetryItemType, labelled by its toString, each opening the
        // editor for that type.
        for (TelemetryItemType itemType : TelemetryItemType.values()) {
            addButton.addMenuItem(itemType.toString(), null, (MenuBar.Command & Serializable) item -> {
                openEditor(itemType);
            });
        }
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected boolean isValidMove(TelemetryNode item, TelemetryNode target) {
        // A telemetry may only be dropped onto another telemetry; this check puts no limit on
        // lines.
        if (item instanceof TelemetryConfigNode) {
            return target instanceof TelemetryConfigNode;
        }
        return true;
    }

    /**
     * Created on first use and then reused, so every line form's Select button shares one browser
     * per selector.
     */
    public MBeanBrowser getSetStore() {
        if (setStore == null) {
            setStore = new MBeanBrowser();
        }
        return setStore;
    }
}
