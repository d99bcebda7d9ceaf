/*
 * Shows overdue transactions as a hot spot tree, and every node is tagged with the OVERDUE policy
 * event. Data is loaded through getTransactionData, which calls fetchTree, and rendered by the
 * HotSpotTreeView that createDataView returns. Unlike the call tree, no navigation bar setting
 * feeds the request, no telemetry is supplied, and the link generator turns time lines off. The
 * export writes the same tree with the OVERDUE tree kind.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.report.TransactionTreeExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.transactiontree.DiffTreeContainer;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeLinkGenerator;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.export.ExportButton;

import java.rmi.RemoteException;

public class OverdueView extends AbstractTransactionView<TransactionTreeData> {

    public static final String TITLE = "Overdue Transactions";

    /** ID of the tab in the history */
    public static final String HISTORY_TARGET_ID = "overdue";


    /**
     * Constructs the view.
     */
    public OverdueView(DataViewContext context) {
        super(TITLE, context);
        postConstruct();
    }

    @Override
    protected TransactionDataType getTransactionDataType() {
        // Tells the base view which kind of transaction data this view holds.
        return TransactionDataType.OVERDUE;
    }

    @Override
    public TelemetryData getTelemetryData(VM vm, long startTime, long endTime, TransactionTreeItem selectedItem, TransactionTreeValueType valueType,
            TransactionTreeInterval interval) throws RemoteException {
        // This view never supplies telemetry; the link generator below turns time lines off, so
        // callers should not ask, and a caller that does gets null.
        return null;
    }

    @Override
    protected TransactionTreeLinkGenerator<TransactionTreeItem> createLinkGenerator() {
        // Anonymous DiffTreeContainer whose only change is the time line switch below.
        return new DiffTreeContainer() {

            @Override
            protected boolean isShowTimeLines() {
                return false;
            }

        };
    }

    protected HotSpotTreeView createTreeView() {
        // Returns a new provider on each call; it holds no state taken from this view.
        return new HotSpotTreeView();
    }

    protected TransactionTreeData fetchTree(TransactionCursor cursor) throws RemoteException {
        // The flag is fixed at false, and no navigation bar setting enters the request, unlike
        // CallTreeView.fetchTree.
        return getServerConnection().getTransactionTreeSimple(cursor, false);
    }

    @Override
    public ExportButton createExportHandler() {
        return new ExportHandler() {

            @Override
            protected ExportSource createExportSource() {
                // Casts the held data to TransactionTreeData, the type fetchTree returns.
                return new TransactionTreeExporter(TransactionTreeExporter.TreeViewKind.OVERDUE,
                        ((TransactionTreeData) getData()).getTransactionTree());
            }

            @Override
            protected String getExportName() {
                return "overdue";
            }

        };
    }

    @Override
    public String getHistoryTargetId() {
        return HISTORY_TARGET_ID;
    }

    @Override
    protected PolicyEventType getEventType(TransactionTree node) {
        // Ignores the node, so every entry in this view reports OVERDUE.
        return PolicyEventType.OVERDUE;
    }

    @Override
    protected TransactionData getTransactionData(TransactionCursor cursor) throws RemoteException {
        // Data hook of the base view, routed to fetchTree.
        return fetchTree(cursor);
    }

    @Override
    protected TransactionTreeProvider<TransactionTreeData> createDataView() {
        // Supplies the hot spot tree provider that renders the fetched tree.
        return createTreeView();
    }

}
