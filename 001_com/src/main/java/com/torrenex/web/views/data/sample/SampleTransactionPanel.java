package com.torrenex.web.views.data.sample;

import com.torrenex.web.views.data.common.transaction.TransactionChooser;
import com.torrenex.web.views.data.common.transaction.TransactionChooserTree;

/**
 * Transaction chooser whose tree is a SampleTransactionChooserWindow, so the sampling filters
 * decide which transactions are offered.
 */
public class SampleTransactionPanel extends TransactionChooser
{
	public SampleTransactionPanel(MethodSamplingView view)
	{
		super(view);
	}

	@Override
	protected TransactionChooserTree createTree()
	{
		return new SampleTransactionChooserWindow(this);
	}
}
