/*
 * Lists the operations of one MBean in a single-selection grid and lets the user invoke the
 * selected one. update stores the operation infos from an MBeanResult and reloads, and loadItems
 * then wraps each info in an OperationWrapper, whose HTML signature fills the only column added
 * here. The invoke action is created in createActions and later added to the toolbar and action
 * list and toggled with the selection, so those hooks rely on createActions having run first.
 * Invoking opens an EditArgumentsDialog for the selected operation.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.zendeno.mbean.DataException;
import com.zendeno.mbean.ValueEditSpec;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.web.common.selector.grid.DefaultSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.config.common.mbean.MBeanBrowser;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.SingleSelectionModel;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.management.MBeanOperationInfo;

import org.jetbrains.annotations.NotNull;

public class OperationGrid extends DefaultSelector<OperationWrapper> {

    public static final String ID = "objectOperations";

    private MBeanBrowser mbeanConfig;

    private InvokeAction invokeAction;

    /**
     * Set in configureGrid; getSortColumn returns it, so it is null until that method has run.
     */
    private Grid.Column<OperationWrapper, String> valueColumn;

    /**
     * Last operation array given to update; null before the first update.
     */
    private MBeanOperationInfo[] operationInfos;

    public OperationGrid(MBeanBrowser hostDetailsPanel) {
        mbeanConfig = hostDetailsPanel;
        initSelector();
    }

    @Override
    protected Grid.Column<OperationWrapper, ?> getSortColumn() {
        return valueColumn;
    }

    @Override
    public String getSelectorId() {
        return ID;
    }

    @Override
    protected Collection<? extends OperationWrapper> loadItems() throws RemoteException {
        List<OperationWrapper> result = new ArrayList<>();
        // Null before the first update, which yields an empty grid.
        if (operationInfos != null) {
            for (MBeanOperationInfo operationInfo : operationInfos) {
                result.add(new OperationWrapper(operationInfo));
            }
        }
        return result;
    }

    @Override
    protected void saveItems(List<OperationWrapper> items) throws RemoteException {
    }

    @Override
    @NotNull
    protected Grid.SelectionMode getSelectionMode() {
        return Grid.SelectionMode.SINGLE;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void configureGrid(SelectorGrid<OperationWrapper> grid) {
        super.configureGrid(grid);
        // HtmlRenderer is needed because getVerbose returns markup with spans and icon HTML.
        valueColumn = grid.addColumn(OperationWrapper::getVerbose, new HtmlRenderer()).setCaption("Operation").setExpandRatio(1);
        ((SingleSelectionModel) grid.getSelectionModel()).setDeselectAllowed(false);
    }

    @Override
    protected void decorateTop(VerticalLayout layout) {
        super.decorateTop(layout);
        layout.setMargin(false);
    }

    @Override
    protected boolean isEditSupported() {
        return false;
    }

    @Override
    protected void createActions() {
        super.createActions();
        registerAction(invokeAction = new InvokeAction(this));
    }

    @Override
    protected void decorateToolbar(ToolbarPanel toolbar) {
        super.decorateToolbar(toolbar);
        toolbar.addToolbarButton(invokeAction);
    }

    @Override
    protected void addActions(List<ToolbarAction> actions, Set<OperationWrapper> selectedItems) {
        super.addActions(actions, selectedItems);
        actions.add(invokeAction);
    }

    @Override
    public Class<OperationWrapper> getItemClass() {
        return OperationWrapper.class;
    }

    @Override
    public String getItemName(boolean quantityMany) {
        return "MBean operation";
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        // Enabled only while an item is selected, which invokeSelected needs.
        invokeAction.setEnabled(getSelected().size() > 0);
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected void onColumnClick(Grid.Column<OperationWrapper, ?> column) {
        // A double click goes straight to invoke; this relies on invokeSelected having a selection
        // to read.
        invokeAction.execute();
    }

    public void update(MBeanResult result, boolean checkChanged) {
        MBeanOperationInfo[] operationInfos = result.getBeanInfo().getOperations();
        // Without checkChanged the grid always reloads; with it, Arrays.equals compares element by
        // element, so an identical operation list from a refresh leaves the grid untouched. On the
        // first call the stored array is null, and any non-null array counts as changed.
        if (!checkChanged || !Arrays.equals(operationInfos, this.operationInfos)) {
            this.operationInfos = operationInfos;
            reload();
        }
    }

    public void invokeSelected() {
        // Requires a non-empty selection, since next() is called without a hasNext check; in
        // single selection mode the first item is the only one.
        OperationWrapper operation = getSelected().iterator().next();
        try {
            List<ValueEditSpec> specs = operation.getValueEditSpecs();
            new EditArgumentsDialog(operation, specs, mbeanConfig).open();
        }
        catch (DataException ex) {
            Notification.show("Cannot invoke operation because the parameters are not all open types");
        }
    }

}
