/*
 * Fills a tree grid with one node per transaction returned by the owning chooser tree, each node
 * labelled with the transaction name. Each node keeps its TransactionInfo as memento. appendName
 * reads it back to prefix the row with its kind's icon. The grid has no path separator and no
 * count column. reload restores the previously selected node.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.config.recording.transactions.TransactionKind;

/**
 * Tree grid listing the transactions of a {@link TransactionChooserTree}.
 *
 */
public class TransactionChooserMenu extends HierarchyTreeGrid {
	private TransactionChooserTree chooser;

	public TransactionChooserMenu(TransactionChooserTree chooser) {
		super(chooser.getFilterField());
		this.chooser = chooser;
		// Called only after chooser is assigned, since populate reads transactions from it.
		postConstruct();
	}

	@Override
	protected int getDefaultRowCount() {
		return 10;
	}

	@Override
	protected void populate() {
		for (TransactionInfo info : chooser.getTransactions()) {
			// The TransactionInfo is stored as the node's memento; appendName casts it back, so
			// every node added here must carry one.
			addNodeWithValue(info.getName(), 1, info);
		}
	}

	@Override
	protected void appendName(HierarchyNode node, StringBuilder builder) {
	    // add icon for each row
        TransactionKind kind = TransactionKind.findByType(((TransactionInfo) node.getMemento()).getType());
        if (kind != null) {
             // Rows whose type matches no kind get no icon and show only the name.
             builder.append(IconHtml.toHtml(kind.getIcon(), IconStyle.RIGHT_SPACING));    
        }
        super.appendName(node, builder);
    }

	@Override
	public char getPathSeparator() {
		// no path separator
		return 0;
	}

	@Override
	protected boolean hasCountColumn() {
		return false;
	}
	
	@Override
	protected String getNameCaption() {
		return "Transaction";
	}

    @Override
    public void reload() {
        // The selection is captured before super.reload and re-selected afterwards, so reopening
        // the dialog, which reloads the grid, keeps the user's choice highlighted.
        HierarchyNode selectedNode = getSelectedNode();
        super.reload();
        if (selectedNode != null) {
            select(selectedNode);
        }
    }
}
