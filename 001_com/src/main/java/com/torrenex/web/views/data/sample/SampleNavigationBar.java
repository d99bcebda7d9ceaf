/*
 * Navigation toolbar for the method sampling view. configure() builds the previous/next buttons, a
 * seconds-resolution date-time field, the record and average buttons, and the recorder's export
 * button, and addSection() places them in a section followed by the transaction panel. refresh()
 * pulls the view's current transaction and sample cursor and enables each control from them. The
 * refreshing flag is shared between refresh() and the date field's listener, so values that
 * refresh() writes into the field are never treated as a user jump. Clicks are passed back to the
 * view, which loads samples and is expected to call refresh() again.
 */
package com.torrenex.web.views.data.sample;

import com.welneria.framework.events.DateTimeConversions;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.NarrowDateTimeField;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.data.common.vmtree.VmTreeSelector;
import com.vaadin.data.HasValue;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

public class SampleNavigationBar extends NavigationBar
{
	public static final String previousButtonId = "transactionPreviousButton";
	public static final String nextButtonId = "transactionNextButton";

	public static final String requestSamplesButtonId = "requestSamplesButton";
	public static final String showAverageButtonId = "showAverageButton";

	private static final FontIcon icon = IconSet.CAMERA;
	
	/**
	 * Both ids are registered as section indexes in addSectionIndexes and tested with
	 * isBeforeIndex in buildToolbar to pick the layout.
	 */
	private static final int sampleTabId = 670;
	private static final int transactionTabId = 400;

	private MethodSamplingView view;
	private SampleTransactionPanel transactionPanel;
	private Button previousButton;
	private Button nextButton;
	private NarrowDateTimeField dateTimeField;
	private Button recordMoreButton;
	private Button averageButton;
	private Button actionButton;
	/**
	 * True only while refresh() runs, so that the date field's listener ignores the value
	 * refresh() sets.
	 */
	private boolean refreshing;
	private RecordSamplesDialog transactionChooser;

	public SampleNavigationBar(MethodSamplingView view)
	{
		// configure() reads view.getDataView() and view in its listeners, so view must be set
		// before configure() can run.
		this.view = view;
		init();
	}

	@Override
	protected void addSectionIndexes(List<Integer> grades)
	{
		// The two ids are appended after the base class indexes.
		super.addSectionIndexes(grades);
		grades.add(sampleTabId);
		grades.add(transactionTabId);
	}

	@Override
	protected void configure()
	{
		super.configure();
		previousButton = new Button();
		previousButton.setId(previousButtonId);
		previousButton.setDescription("Show previous method sample", ContentMode.HTML);
		previousButton.setIcon(IconSet.ARROW_LEFT);
		// The intersection cast makes the lambda serializable, so it can be stored with the
		// serialized UI session.
		previousButton.addClickListener((Button.ClickListener & Serializable)e -> view.loadNextSamples(Direction.PREVIOUS));
		nextButton = new Button();
		nextButton.setId(nextButtonId);
		nextButton.setIcon(IconSet.ARROW_RIGHT);
		nextButton.setDescription("Show next method sample", ContentMode.HTML);
		nextButton.addClickListener((Button.ClickListener & Serializable)e -> view.loadNextSamples(Direction.NEXT));
		dateTimeField = new NarrowDateTimeField();
		dateTimeField.applyResolution(DateTimeResolution.SECOND);
		dateTimeField.addValueChangeListener((HasValue.ValueChangeListener & Serializable)e -> {
			// Only a user edit that leaves a non-null value loads samples, so clearing the field
			// does nothing.
			if (!refreshing && e.isUserOriginated() && dateTimeField.getValue() != null)
			{
				view.loadSamplesAt(DateTimeConversions.toMillis(dateTimeField.getValue()));
			}
		});
		recordMoreButton = new Button("Record More", (Button.ClickListener & Serializable)e -> openTransactionChooser());
		recordMoreButton.setId(requestSamplesButtonId);
		recordMoreButton.setIcon(icon);
		averageButton = new Button("Average Multiple", (Button.ClickListener & Serializable)e -> openAverageDialog(e.isShiftKey()));
		averageButton.setId(showAverageButtonId);
		// The export button belongs to the data view's recorder; this bar only places it and
		// toggles its enabled state.
		actionButton = view.getDataView().getRecorder().createButton();
		transactionPanel = new SampleTransactionPanel(view);
	}
	
	@Override
	protected void addSection(NavigationBarSection section)
	{
		// The toolbar controls go in first and the section is rebuilt before the transaction panel
		// is appended, so the panel always comes last.
		buildToolbar(section);
		section.rebuild();
		section.addComponent(transactionPanel);
	}

	/**
	 * Updates the controls from the view's current transaction and sample cursor.
	 */
	public void refresh()
	{
		// The flag is reset in finally so that a failing remote call cannot leave the date field's
		// listener muted.
		refreshing = true;
		try
		{
			transactionPanel.setTransaction(view.getTransaction(), view.getEventType());
			SampleCursor cursor = view.getCursor();
			if (cursor != null)
			{
				// Each button costs one remote query for the adjacent sample, and a
				// RemoteException disables the button.
				nextButton.setEnabled(hasAdjacentSample(cursor, Direction.NEXT));
				previousButton.setEnabled(hasAdjacentSample(cursor, Direction.PREVIOUS));
				dateTimeField.setEnabled(true);
				dateTimeField.setValue(DateTimeConversions.toLocalDateTime(cursor.getTime()));
				recordMoreButton.setEnabled(true);
				averageButton.setEnabled(true);
				actionButton.setEnabled(true);
			}
			else
			{
				previousButton.setEnabled(false);
				nextButton.setEnabled(false);
				dateTimeField.setEnabled(false);
				// With a transaction chosen but no samples yet, recording stays possible while all
				// navigation is disabled.
				recordMoreButton.setEnabled(view.getTransaction() != null);
				averageButton.setEnabled(false);
				actionButton.setEnabled(false);
			}
		}
		finally
		{
			refreshing = false;
		}
	}

	/**
	 * Returns -1 when the field is empty; otherwise it returns the field's time in milliseconds.
	 */
	public long getSelectedTimeMillis()
	{
		LocalDateTime value = dateTimeField.getValue();
		if (value == null)
			return -1;
		return DateTimeConversions.toMillis(value);
	}
	/**
	 * An adjacent sample counts only if the service returns a cursor that also reports available
	 * data, so null and an empty cursor both give false.
	 */
	private boolean hasAdjacentSample(SampleCursor cursor, Direction direction)
	{
		try
		{
			SampleCursor adjacent = getSampleService().filterSamples(cursor, direction);
			return adjacent != null && adjacent.isDataAvailable();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private AgentService getSampleService()
	{
		return TorrenexApplication.getInstance().getRemoteService();
	}
	
	private void buildToolbar(NavigationBarSection section)
	{
		// Record More is added only for users at PROFILER level or higher; Average Multiple is
		// added for every user.
		section.addComponentTo(averageButton);
		if (TorrenexApplication.getInstance().getUser().getAccessLevel().isAtLeast(AccessLevel.PROFILER))
			section.addComponentTo(recordMoreButton);
		
		// Whether the section is shrunk and rebuilt or removed depends on
		// isBeforeIndex(sampleTabId); navigation controls are added after that either way.
		if (section.isBeforeIndex(sampleTabId))
		{
			section.shrink();
			section.rebuild();
		}
		else
		{
			section.remove();
		}
		
		section.addComponentTo(previousButton);
		section.addComponentTo(nextButton);
		
		boolean isTransactionTabShown = section.isBeforeIndex(transactionTabId);
		// The label is shortened to " at " when isBeforeIndex(transactionTabId) holds.
		section.addComponentTo(new Label(isTransactionTabShown? " at " : "Method sample at "));
		section.addComponentTo(dateTimeField);
		section.addComponentTo(actionButton);
	}


	private void openTransactionChooser()
	{
		// A group selection is refused. A pool VM first asks the user to pick one connected peer,
		// and a plain VM opens the dialog directly.
		if (view.isGroupSelected())
		{
			Notification.show("Please select a single JVM first.", Notification.Type.WARNING_MESSAGE);
		}
		else if (view.getSelectedVm().getType() == VmType.POOL)
		{
			try
			{
				Collection tails = getSampleService().getVmPeers(view.getSelectedVm());
				VmTreeSelector selector = new VmTreeSelector(tails, selection -> 
				{
					// Only the first picked VM is used; an empty pick closes without opening the
					// dialog.
					if (selection.size() > 0)
					{
						view.showVm((VM) selection.get(0).getMemento());
						showChooser();
					}
				}, "The following pool VMs are connected. Please choose one VM for sampling.");
				selector.open();
			}
			catch (RemoteException e1)
			{
				TorrenexApplication.showConnectionError(e1);
			}
		}
		else
		{
			showChooser();
		}
	}
	
	/**
	 * The dialog is created once and reused, so it keeps its state between openings.
	 */
	private void showChooser()
	{
		if (transactionChooser == null)
		{
			transactionChooser = new RecordSamplesDialog(view);
		}
		transactionChooser.open();
	}

	private void openAverageDialog(boolean merge)
	{
		// merge is true when Shift was held on the click.
		new AverageSamplesWindow(view, merge).open();
	}
}
