/*
 * Shows the call tree of the selected transactions. Two dropdowns on its navigation bar choose
 * whether policies and remote origins are merged or split. updateData saves both dropdown values,
 * hasParametersChanged compares the live values against that snapshot, and fetchTree turns them
 * into the two merge flags of the server request. The policy mode also feeds a shared
 * PolicyViewOptions object, which createTreeView builds lazily and fetchData refreshes before each
 * fetch, so the tree provider renders with the requested mode. Telemetry for a selected node and
 * the export parameters read the same navigation bar state.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.report.TransactionTreeExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.web.views.data.common.transactiontree.PolicyEventTypeSelector;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.export.ExportButton;

import java.rmi.RemoteException;

/**
 * Shows the call tree of transactions with timing and remote origins information
 */
public class CallTreeView extends AbstractTransactionView<TransactionTreeData> {

    /** Title of the view */
    public static final String TITLE = "Call Tree";

    /** ID of the tab in the history */
    public static final String HISTORY_TARGET_ID = "callTree";

    /**
     * Policy mode saved by updateData. hasParametersChanged compares it with the dropdown to
     * detect a change since the last fetch.
     */
    private PolicyViewMode policyMode;

    /**
     * Remote origin grouping saved by updateData and compared the same way as policyMode.
     */
    private SplitMerge remoteOrigins;

    /**
     * Options shared with the TransactionTreeView. The field is null until createTreeView runs,
     * and fetchData dereferences it, so the tree view must exist before the first fetch.
     */
    private PolicyEventTypeSelector.PolicyViewOptions treeOptions;

    /**
     * Constructs the view.
     */
    public CallTreeView(DataViewContext context) {
        super(TITLE, context);
        postConstruct();
    }

    /**
     * Saves the current settings from the navigation bar.
     *
     * @see #hasParametersChanged()
     */
    @Override
    public void updateData() {
        super.updateData();
        RemoteOriginsNavigationBar ntb = getNavigationBar();
        this.policyMode = ntb.getPolicy();
        this.remoteOrigins = ntb.getSelectedOrigin();
    }

    @Override
    protected boolean fetchData(TransactionCursor cursor) throws RemoteException {
        // Pushes the current policy mode into the shared options before loading, so the tree built
        // from the new data matches the request.
        treeOptions.setOption(getNavigationBar().getPolicy());
        return super.fetchData(cursor);
    }

    @Override
    public ExportButton createExportHandler() {
        return new ExportHandler() {

            @Override
            protected ExportSource createExportSource() {
                return new TransactionTreeExporter(TransactionTreeExporter.TreeViewKind.CALL_TREE,
                        ((TransactionTreeData) getData()).getTransactionTree());
            }

            @Override
            protected String getExportName() {
                return "callTree";
            }

            @Override
            protected void configureExport(ExportSource currentSelection) {
                super.configureExport(currentSelection);
                // Records the enum constant names, for example MERGE, so the export carries the
                // same split or merge settings as the view.
                currentSelection.addParameter("policies", getNavigationBar().getPolicy().name());
                currentSelection.addParameter("remoteOrigins", getNavigationBar().getSelectedOrigin().name());
            }

        };
    }

    @Override
    protected boolean hasParametersChanged() {
        RemoteOriginsNavigationBar ntb = getNavigationBar();
        // True when the base parameters changed or when either dropdown differs from the value
        // saved by updateData. Enum constants compare by identity.
        return super.hasParametersChanged() || policyMode != ntb.getPolicy() || remoteOrigins != ntb.getSelectedOrigin();
    }

    /**
     * Fetches the call tree data.
     */
    protected TransactionTreeData fetchTree(TransactionCursor cursor) throws RemoteException {
        RemoteOriginsNavigationBar ntb = getNavigationBar();
        // The remote origins dropdown starts at MERGE, so origins stay merged until the user
        // selects the other value.
        boolean mergeOrigins = ntb.getSelectedOrigin() == SplitMerge.MERGE;
        boolean mergePolicies = ntb.getPolicy() == PolicyViewMode.MERGE;
        return getServerConnection().getTransactionTree(cursor, mergeOrigins, mergePolicies);
    }

    @Override
    public TelemetryData getTelemetryData(VM vm, long startTime, long endTime, TransactionTreeItem selectedItem, TransactionTreeValueType valueType,
            TransactionTreeInterval interval) throws RemoteException {
        TransactionTreeIdentifier nodeId = selectedItem.getTreeIdentifier();
        // A node without an identifier gets an empty result, and the server is not contacted.
        if (nodeId == null) {
            return new TelemetryData();
        }
        // Uses the same policy merge flag as fetchTree, so the telemetry matches the shown tree.
        boolean mergePolicies = getNavigationBar().getPolicy() == PolicyViewMode.MERGE;
        return getServerConnection().getTransactionTelemetry(vm, startTime, endTime, nodeId, valueType, interval, mergePolicies);
    }

    protected TransactionTreeView createTreeView() {
        // Created once and reused, so fetchData later updates the same object the tree view holds.
        if (treeOptions == null) {
            treeOptions = new PolicyEventTypeSelector.PolicyViewOptions(getNavigationBar().getPolicy());
        }
        return new TransactionTreeView(treeOptions);
    }

    @Override
    protected TransactionNavigationBar createNavigationBar() {
        // getNavigationBar casts the navigation to RemoteOriginsNavigationBar, and that cast holds
        // because this factory creates that type.
        return new RemoteOriginsNavigationBar(this);
    }

    @Override
    public RemoteOriginsNavigationBar getNavigationBar() {
        return (RemoteOriginsNavigationBar) super.getNavigation();
    }

    @Override
    protected String getNavigationNote() {
        return getNavigationBar().getSplitNote();
    }

    @Override
    public void setPolicy(String transaction, PolicyEventType value) {
        // Also forwards the event type to the filter, which this view casts to
        // PolicyEventTypeSelector.
        super.setPolicy(transaction, value);
        ((PolicyEventTypeSelector) getFilter()).setPolicyEventType(value);
    }

    @Override
    public ProbeType getRecording(ShowTreeItem item) {
        // Shown items sit under a RecordingItem, as TransactionTreeView.addPayloadItems builds
        // them, so the parent carries the probe type.
        return ((RecordingItem) item.getParent()).getRecording();
    }

    @Override
    public String getHistoryTargetId() {
        return HISTORY_TARGET_ID;
    }

    @Override
    protected NavigationBar getNavigation() {
        return getNavigationBar();
    }

    @Override
    protected TransactionData getTransactionData(TransactionCursor cursor) throws RemoteException {
        // Data hook of the base view, routed to fetchTree so the merge flags from the navigation
        // bar apply.
        return fetchTree(cursor);
    }

    @Override
    protected TransactionTreeProvider<TransactionTreeData> createDataView() {
        // Delegates to createTreeView, which also sets up treeOptions.
        return createTreeView();
    }

}
