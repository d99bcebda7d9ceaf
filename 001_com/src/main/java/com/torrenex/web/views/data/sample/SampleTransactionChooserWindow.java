/*
 * Transaction tree window for the sampling view with two filter drop-downs, policy event type and
 * name source, whose values go into the remote query in getTransactions. Changing the policy type
 * reloads the tree and rebuilds the name source list, because each policy type allows a different
 * set of sources. While refreshNameSources rebuilds that list, ignoreValueChange keeps the name
 * source listener from reloading the tree. Choosing a node makes the view load samples for that
 * transaction at the current server time.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.views.data.common.transaction.TransactionChooser;
import com.torrenex.web.views.data.common.transaction.TransactionChooserTree;
import com.vaadin.data.HasValue;
import com.vaadin.server.Page;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Transaction tree window with filters for policy event type and name source; both feed the remote
 * query in getTransactions.
 */
public class SampleTransactionChooserWindow extends TransactionChooserTree
{
	public static final String policyEventTypeId = "policyEventTypeDropDown";
	public static final String nameSourceId = "nameSourceDropDown";

	private EnumShortNameSelect<PolicyEventType> policyEventTypeBox;
	private EnumShortNameSelect<SampleTransactionNameSource> nameSourceBox;
	private boolean ignoreValueChange;

	public SampleTransactionChooserWindow(TransactionChooser chooser)
	{
		super(chooser);
		initWindow();
	}

	@Override
	public void initWindow()
	{
		// Below 430 px of browser width both drop-downs get shorter captions.
		boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 430;
		policyEventTypeBox = new EnumShortNameSelect<>(narrow? "Policy type" : "Show samples with policy type" , PolicyEventType.class);
		policyEventTypeBox.setEmptySelectionAllowed(true);
		policyEventTypeBox.setEmptySelectionCaption("All types");
		// A null value is the empty selection, shown as "All types", and is passed to the service
		// as no policy filter.
		policyEventTypeBox.setValue(null);
		policyEventTypeBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable)e -> 
			{
				getTreeGrid().reload();
				refreshNameSources();
			});
		policyEventTypeBox.setId(policyEventTypeId);
		// Captions are computed at render time from the current policy type, which is why
		// refreshNameSources ends with nameSourceBox.refresh().
		nameSourceBox = new EnumShortNameSelect<SampleTransactionNameSource>(narrow? "Transactions" : "Choose from transactions" , SampleTransactionNameSource.class) {
			@Override
			public String getShortCaption(SampleTransactionNameSource type)
			{
				if (policyEventTypeBox.getValue() != null)
				{
					// verbose caption in this context
					return type.getSampledVerbose();
				}
				else
				{
					return super.getShortCaption(type);
				}
			}
		};
		nameSourceBox.setId(nameSourceId);
		// The list is filled before the listener is attached, so the initial selection does not
		// reload the tree.
		refreshNameSources();
		nameSourceBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable)e -> 
		{
			if (!ignoreValueChange)
				getTreeGrid().reload();
		});
		// Both boxes exist before super.initWindow() runs, so any override it reaches finds them
		// non-null.
		super.initWindow();
	}
	
	private void refreshNameSources()
	{
		ignoreValueChange = true;
		// The old selection is saved before clearing, so it can be restored when the new set still
		// offers it.
		SampleTransactionNameSource selectedValue = nameSourceBox.getValue();
		try
		{
			nameSourceBox.clearItems();
			PolicyEventType policyEventType = policyEventTypeBox.getValue();
			if (policyEventType == null)
			{
				// EnumSet.range includes both ends in declaration order; NORMAL allows hour and
				// day, and any other type also allows SAMPLED.
				populateNameSources(EnumSet.range(SampleTransactionNameSource.LAST_HOUR, SampleTransactionNameSource.LAST_MONTH), selectedValue);
			}
			else
			{
				if (policyEventType == PolicyEventType.NORMAL)
				{
					populateNameSources(EnumSet.of(SampleTransactionNameSource.LAST_HOUR, SampleTransactionNameSource.LAST_DAY), selectedValue);
				}
				else
				{
					populateNameSources(EnumSet.of(SampleTransactionNameSource.LAST_HOUR, SampleTransactionNameSource.LAST_DAY,
							SampleTransactionNameSource.SAMPLED), selectedValue);
				}
			}
			nameSourceBox.refresh();
		}
		finally
		{
			ignoreValueChange = false;
		}
	}

	private void populateNameSources(EnumSet<SampleTransactionNameSource> nameSources, SampleTransactionNameSource selectedValue)
	{
		for (SampleTransactionNameSource nameSource : nameSources)
		{
			nameSourceBox.addItem(nameSource);
			if (nameSource == selectedValue)
			{
				nameSourceBox.setValue(nameSource);
			}
		}
		// selected value is always one of the possible sources
		// if the previous value is not available, the first available item is selected
		if (nameSourceBox.getValue() == null)
		{
			// Every branch of refreshNameSources passes a non-empty set, so next() always finds an
			// item. For example, SAMPLED selected and then policy type NORMAL falls back to the
			// lowest-ordinal source in the set.
			nameSourceBox.setValue(nameSources.iterator().next());
		}
	}

	@Override
	public Set<TransactionInfo> getTransactions()
	{
		AgentService service = TorrenexApplication.getInstance().getRemoteService();
		try
		{
			return service.getSampledTransactions(getChooser().getEnvironment().getSelectedVm(), 
					nameSourceBox.getValue(), policyEventTypeBox.getValue());
		}
		catch (RemoteException e)
		{
			TorrenexApplication.showConnectionError(e);
			// After showing the connection error it returns null instead of a set.
			return null;
		}
	}
	
	@Override
	protected void addTopContent(VerticalLayout layout)
	{
		FormLayout filterSubPanel = new FormLayout();
		filterSubPanel.setMargin(false);
		filterSubPanel.addComponent(policyEventTypeBox);
		filterSubPanel.addComponent(nameSourceBox);
		layout.addComponent(filterSubPanel);
	}

	@Override
	public void selectionPerformed(List<HierarchyNode> selection)
	{
		// Only the first selected node is used, and an empty selection does nothing. The chooser's
		// environment is cast to MethodSamplingView, so it must be one.
		if (selection.size() > 0)
		{
			try
			{
				((MethodSamplingView)getChooser().getEnvironment()).loadTransactionSamples((TransactionInfo)selection.get(0).getMemento(),
						policyEventTypeBox.getValue(), getApp().getRemoteService().getServerTime(), null);
			}
			catch (RemoteException e)
			{
				TorrenexApplication.showConnectionError(e);
			}
		}
	}
}
