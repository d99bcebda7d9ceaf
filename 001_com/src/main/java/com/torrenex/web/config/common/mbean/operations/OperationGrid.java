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

/**
 * Read-only, single-selection list of the operations of the MBean currently shown in the browser.
 */
public class OperationGrid extends DefaultSelector<OperationWrapper> {

    public static final String ID = "objectOperations";

    private MBeanBrowser mbeanConfig;

    private InvokeAction invokeAction;

    private Grid.Column<OperationWrapper, String> valueColumn;

    private MBeanOperationInfo[] operationInfos;

    public OperationGrid(MBeanBrowser hostDetailsPanel) {
        mbeanConfig = hostDetailsPanel;
        init();
    }

    @Override
    protected Grid.Column<OperationWrapper, ?> getValueColumn() {
        return valueColumn;
    }

    @Override
    public String getSelectorId() {
        return ID;
    }

    /**
     * Rebuilds wrappers from the last operation infos; before the first update this yields an
     * empty list.
     */
    @Override
    protected Collection<? extends OperationWrapper> loadItems() throws RemoteException {
        List<OperationWrapper> result = new ArrayList<>();
        if (operationInfos != null) {
            for (MBeanOperationInfo operationInfo : operationInfos) {
                result.add(new OperationWrapper(operationInfo));
            }
        }
        return result;
    }

    /**
     * Nothing to apply because the grid is not editable.
     */
    @Override
    protected void applyItems(List<OperationWrapper> items) throws RemoteException {
    }

    @Override
    @NotNull
    protected Grid.SelectionMode getSelectionMode() {
        return Grid.SelectionMode.SINGLE;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void configureGrid(SelectorGrid<OperationWrapper> grid) {
        super.configureComponent(grid);
        // HtmlRenderer is required because getVerbose returns markup such as the disabled-text
        // span and the arrow icon.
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
    protected void initActions() {
        super.initActions();
        configureActions(invokeAction = new InvokeAction(this));
    }

    @Override
    protected void decorateToolbar(ToolbarPanel toolbar) {
        super.decorateToolbar(toolbar);
        toolbar.addToolbarButton(invokeAction);
    }

    @Override
    protected void addActionsToMenu(List<ToolbarAction> actions, Set<OperationWrapper> selectedItems) {
        super.addActionsToMenu(actions, selectedItems);
        actions.add(invokeAction);
    }

    @Override
    public Class<OperationWrapper> getItemType() {
        return OperationWrapper.class;
    }

    @Override
    public String getItemName(boolean quantityMany) {
        return "MBean operation";
    }

    @Override
    protected void updateActions() {
        super.updateActions();
        // Invoke is enabled only while a row is selected; invokeSelected calls next() on the
        // selection and would fail on an empty one.
        invokeAction.setEnabled(getSelectedItems().size() > 0);
    }

    @Override
    protected boolean isSelectionAllowed() {
        return true;
    }

    @Override
    protected void onHeaderClick(Grid.Column<OperationWrapper, ?> column) {
        // Header clicks go straight to invoke; this relies on invokeSelected having a selection to
        // read.
        invokeAction.invoke();
    }

    /**
     * With checkChanged set, the grid refreshes only when the operation array differs element by
     * element, so periodic updates leave the selection alone.
     */
    public void update(MBeanResult result, boolean checkChanged) {
        MBeanOperationInfo[] operationInfos = result.getBeanInfo().getOperations();
        if (!checkChanged || !Arrays.equals(operationInfos, this.operationInfos)) {
            this.operationInfos = operationInfos;
            refresh();
        }
    }

    /**
     * Precondition: exactly one item is selected, which single-selection mode and the enabled
     * state of the action guarantee.
     */
    public void invokeSelected() {
        OperationWrapper operation = getSelectedItems().iterator().next();
        try {
            List<ValueEditSpec> specs = operation.getValueEditSpecs();
            new EditArgumentsDialog(operation, specs, mbeanConfig).open();
        }
        catch (DataException ex) {
            Notification.show("Cannot invoke operation because the parameters are not all open types");
        }
    }

}
