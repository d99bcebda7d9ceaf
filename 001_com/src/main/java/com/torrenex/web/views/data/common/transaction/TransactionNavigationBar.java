/*
 * Extends the time-range navigation bar so that paging steps a transaction cursor on its target
 * instead of moving a time range. showCursor copies a cursor's position into the bar. It sets
 * "now" mode or an end time, and it enables or disables the previous and next buttons. A link
 * button, hidden by default, shows how many pooled VMs contributed to the interval. Clicking it
 * fetches those VMs from the remote service and opens a selector. The first VM chosen there is
 * passed to the target's showVm. The target given to the constructor serves as the bar's interval
 * provider and must implement TransactionNavigationTarget.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.util.Direction;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;
import com.torrenex.web.views.data.common.timerange.TimeRangeNavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.data.common.vmtree.VmTreeSelector;
import com.vaadin.ui.Button;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Picker for transaction intervals and time range.
 *
 */
public abstract class TransactionNavigationBar extends TimeRangeNavigationBar<TransactionTreeInterval> {
	/** The ID of the show VMs button */
    public static final String SHOW_VMS_BUTTON_ID = "showVmsButton";
    private Button showVmsButton;
    /** IDs of pooled VMs that are currently shown */
    private long[] pooledVmIds;

    public TransactionNavigationBar(TransactionNavigationTarget target) {
		super(target);
	}

	@Override
	protected void navigateNext(boolean keepCurrent) {
		// The flag is not used; each press moves the target's cursor one step forward.
		getNavigationTarget().changeCursor(Direction.NEXT);
	}

	@Override
	protected void navigatePrevious(boolean saveCurrent) {
		// As with navigateNext, the flag is unused and the cursor moves one step back.
		getNavigationTarget().changeCursor(Direction.PREVIOUS);
	}

	@Override
	protected boolean isAutoUpdate() {
		return false;
	}

	protected TransactionNavigationTarget getNavigationTarget() {
		// Reads the base provider through super rather than the override below, which would
		// otherwise call back into this method endlessly.
		return (TransactionNavigationTarget) super.getIntervalProvider();
	}

	@Override
	protected IntervalProvider getIntervalProvider() {
		return getNavigationTarget();
	}

	public void showCursor(TransactionCursor cursor) {
		runSilently(() -> {
			// A latest cursor on an interval that supports auto update follows "now". Otherwise
			// the end is start plus extent: start 1,000,000 with extent 600,000 gives 1,600,000.
			if (followsLatest(cursor)) {
				setEndModeNow();
			} else {
				setEndTime(cursor.getStartTime() + cursor.getInterval().getTimeExtent());
			}
		});
		// Going back is allowed from the latest cursor even when its data is unusable.
		setPreviousEnabled(cursor.isLatest() || cursor.getAvailability().isUsable());
		// can navigate forward if a more recent data set exists
		setNextEnabled(!cursor.isLatest());
		updateControls();
	}

	/**
	 * Checks if auto update is active. I.e. if the user wants to keep up to date.
	 *
	 * @param cursor
	 *            The cursor
	 * @return true if auto update is on
	 */
	private boolean followsLatest(TransactionCursor cursor) {
		return getSelectedInterval().isAutoUpdateSupported() && cursor.isLatest();
	}

	@Override
	protected void createTimeRangeComponents() {
		super.createTimeRangeComponents();
		showVmsButton = new Button();
		showVmsButton.setId(SHOW_VMS_BUTTON_ID);
		// The intersection cast makes the listener lambda serializable.
		showVmsButton.addClickListener((Button.ClickListener & Serializable) (event -> showPooledVms()));
		showVmsButton.setStyleName(ValoTheme.BUTTON_LINK);
		// Stays hidden until setPooledVmIds receives a non-empty array.
		showVmsButton.setVisible(false);
	}

	@Override
	protected void layoutComponents(NavigationBarSection section) {
		// Added before the base components so the link comes first in the section.
		section.addComponentTo(showVmsButton);
		super.layoutComponents(section);
	}
	
	private void showPooledVms() {
		if (pooledVmIds != null) {
			try {
				// The VMs are fetched again on every click from the IDs last set.
				Collection poolNodes = TorrenexApplication.getInstance().getRemoteService().getVmsByIds(pooledVmIds);
				VmTreeSelector selector = new VmTreeSelector(poolNodes, list -> {
					// Only the first selected entry is used, and an empty selection does nothing.
					if (list.size() > 0) {
						getNavigationTarget().showVm((VM) list.get(0).getMemento());
					}
				}, "The VMs listed below contributed to the selected interval. You can now switch to a single VM.");
				selector.open();
			} catch (RemoteException ex) {
				TorrenexApplication.showConnectionError(ex);
			}
		}
	}
	
	public void setPooledVmIds(long[] pooledVmIds) {
		this.pooledVmIds = pooledVmIds;
		// Null and empty arrays both hide the button; three IDs give the caption "3 pooled VMs".
		if (pooledVmIds != null && pooledVmIds.length > 0) {
			showVmsButton.setCaption(pooledVmIds.length + " pooled VMs");
			showVmsButton.setVisible(true);
		} else {
			showVmsButton.setVisible(false);
		}
	}
	
	public long[] getPooledVmIds() {
		return pooledVmIds;
	}
}
