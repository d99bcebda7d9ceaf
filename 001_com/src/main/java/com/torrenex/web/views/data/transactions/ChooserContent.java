/*
 * Supplies the tree panel for the hotspot transaction chooser, adding a radio group above the tree
 * that picks either all transactions or one selected transaction. The transactions listed come
 * from the owning TransactionChooser. A selection is passed first to the hotspots view and then
 * back to the chooser, with null standing for all transactions. Changing the radio button reruns
 * updateSelection, which enables the tree and filter field only for the selected scope.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.transaction.TransactionChooserTree;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooserContent extends TransactionChooserTree
{
	/**
	 * Created in addTopContent; selectionPerformed and updateSelection both read it, so they rely
	 * on that method having run first.
	 */
	private RadioButtonGroup<TransactionScope> scopeSelector;

	public ChooserContent(TransactionChooser treePanel)
	{
		super(treePanel);
		initWindow();
	}

	/**
	 * Narrows the base chooser to this package's TransactionChooser, whose hotspot-specific
	 * methods the rest of the class uses.
	 */
	public TransactionChooser getChooser2()
	{
		return (TransactionChooser) super.getChooser();
	}
	
	@Override
	public Set<TransactionInfo> getTransactions()
	{
		// Builds a new HashSet from the chooser's list, so duplicates collapse and list order is
		// not kept.
		return new HashSet<>(getChooser2().getTransactions());
	}

	@Override
	public void selectionPerformed(List<HierarchyNode> nodes)
	{
		Object t;
		// ALL maps to a null transaction, meaning no single transaction. SELECTED takes the first
		// node's memento, so in that scope nodes must hold at least one node.
		if (scopeSelector.getValue() == TransactionScope.ALL)
		{
			t = null;
		}
		else
		{
			t = nodes.get(0).getMemento();
		}
		// The hotspots view is told first, then the chooser records the same transaction with a
		// null second argument.
		getChooser2().getHotspotsView().selectTransaction((TransactionInfo) t);
		getChooser2().setTransaction((TransactionInfo) t, null);
	}
	
	@Override
	protected void addTopContent(VerticalLayout form)
	{
		// The options are the enum constants, labelled through their toString, and ALL is
		// preselected.
		scopeSelector = new RadioButtonGroup<>(null, Arrays.asList(TransactionScope.values()));
		scopeSelector.setValue(TransactionScope.ALL);
		scopeSelector.addValueChangeListener(e ->  updateSelection());
		FormLayout radioLayout = new FormLayout();
		radioLayout.setMargin(false);
		radioLayout.addComponent(scopeSelector);
		form.addComponent(radioLayout);
	}
	
	@Override
	protected void addBottomContent(VerticalLayout sidePanel)
	{
		super.addBottomContent(sidePanel);
		ProbeType probeType = getChooser2().getHotspotsView().getRecording();
		// The probe type is inserted through its string form.
		sidePanel.addComponent(new WideLabel("Only transactions from the selected period that include "+probeType+" hot spots are shown in the list above."));
	}
	
	@Override
	protected void updateSelection()
	{
		super.updateSelection();
		// With SELECTED the tree and filter are enabled. With ALL both are disabled and the OK
		// button is forced on, overriding whatever super.updateSelection set.
		boolean selectedTransaction = (scopeSelector.getValue() == TransactionScope.SELECTED);
		getTreeGrid().setEnabled(selectedTransaction);
		getFilterField().setEnabled(selectedTransaction);
		// Nothing has to be selected when all transactions are chosen
		if (scopeSelector.getValue() == TransactionScope.ALL)
		{
			getButtonBar().getOkButton().setEnabled(true);
		}
	}
	
	public enum TransactionScope
	{
		ALL("All transactions"), SELECTED("Selected transaction:");
		
		private String label;
		
		private TransactionScope(String label)
		{
			this.label = label;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}

	/**
	 * Returns the same object as getChooser2, typed as the base chooser class.
	 */
	@Override
	public com.torrenex.web.views.data.common.transaction.TransactionChooser getChooser()
	{
		return getChooser2();
	}
	
}
