/*
 * Holds the transaction list for a ProbeHotspotsChooser and builds ChooserContent as its tree
 * panel. The hotspots view is passed to the base chooser and returned as the environment. When no
 * transaction is selected, "[All transactions]" is shown.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.transaction.TransactionChooserTree;

import java.util.Collections;
import java.util.List;

public class TransactionChooser extends com.torrenex.web.views.data.common.transaction.TransactionChooser
{
	/**
	 * Stays null until setTransactions is called; getTransactions then reports an empty list
	 * instead of null.
	 */
	private List<TransactionInfo> transactions;

	public TransactionChooser(ProbeHotspotsChooser hotspotsView)
	{
		super(hotspotsView);
		// Starts with no transaction, the same null that ChooserContent uses for all transactions.
		setTransaction(null, null);
	}

	@Override
	protected TransactionChooserTree createTree()
	{
		return new ChooserContent(this);
	}

	public List<TransactionInfo> getTransactions()
	{
		return transactions != null ? transactions : Collections.emptyList();
	}

	/**
	 * Stores the list reference as given; passing null brings back the empty-list result.
	 */
	public void setTransactions(List<TransactionInfo> transactions)
	{
		this.transactions = transactions;
	}

	public ProbeHotspotsChooser getHotspotsView()
	{
		// Casts the environment back to the ProbeHotspotsChooser type that the constructor
		// accepts.
		return (ProbeHotspotsChooser) super.getEnvironment();
	}

	@Override
	protected String getNoSelectionText()
	{
		return "[All transactions]";
	}

	@Override
	public DataView getEnvironment()
	{
		return getHotspotsView();
	}
}
