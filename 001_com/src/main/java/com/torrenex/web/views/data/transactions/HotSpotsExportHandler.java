/*
 * Export handler for hot spots, written as a top-level class. It binds to a HotSpotsView as the
 * enclosing instance of the inner ExportHandler type and exports that view's transaction tree
 * under the name hotSpots.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;

import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.report.TransactionTreeExporter;
import com.torrenex.report.export.base.ExportSource;

/**
 * Export button for the {@link HotSpotsView}.
 */
class HotSpotsExportHandler extends AbstractTransactionView<TransactionTreeData>.ExportHandler {

    private final HotSpotsView view;

    HotSpotsExportHandler(HotSpotsView hotSpotsView) {
        // ExportHandler is an inner class, so its constructor needs an enclosing view instance,
        // which this qualified super call supplies.
        hotSpotsView.super();
        view = hotSpotsView;
    }

    @Override
    protected ExportSource createExportSource() {
        // Casts the view data to TransactionTreeData, so the view must hold that type when
        // exporting.
        return new TransactionTreeExporter(TransactionTreeExporter.TreeViewKind.HOT_SPOTS,
                ((TransactionTreeData) view.getData()).getTransactionTree());
    }

    @Override
    protected String getExportName() {
        return "hotSpots";
    }

}
