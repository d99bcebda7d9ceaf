package com.torrenex.web.views.data.common.transaction;

import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;

import java.util.Set;

/**
 * A dialog to select transactions.
 *
 */
public abstract class TransactionChooserTree extends HierarchySelectWindow implements SelectionListener2 {
    /**
     * The selector.
     */
    private TransactionChooser chooser;
    /** If the tree has been opened before */
    private boolean initialized;

    protected TransactionChooserTree(TransactionChooser chooser) {
		// The window is built without an initial selection.
		super(null);
		this.chooser = chooser;
	}

    /**
     * Builds the transactions to show in the tree.
     */
    public abstract Set<TransactionInfo> getTransactions();

    public TransactionChooser getChooser() {
        return chooser;
    }

    @Override
    protected HierarchyTreeGrid createTreeGrid() {
		return new TransactionChooserMenu(this);
	}

	@Override
	protected String getItemName(boolean plural) {
		return plural ? "transactions" : "transaction"; 
	}

	@Override
	public void open() {
	    // The first open populates the grid during construction, so only later opens need a reload
	    // to show transactions added since.
	    if (initialized) {
	        // reload to pick up new transactions
	        getTreeGrid().reload();
	    }
		super.open();
        // Set after super.open so a failing first open triggers no reload next time.
        initialized = true;
	}

	@Override
	protected boolean hasFilter() {
		return true;
	}

}
