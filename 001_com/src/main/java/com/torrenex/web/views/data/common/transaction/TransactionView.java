/*
 * Shows transaction data for the selected VM and interval, positioned by a TransactionCursor held
 * in a field. Every cursor change goes through the server connection, which returns a new cursor
 * that replaces the field. updateData decides whether to open the latest cursor, jump to a time,
 * refine the cursor after a VM or interval change, or do nothing. changeCursor is the common path.
 * It filters the cursor in a direction, fetches data through the subclass, switches to a no-data
 * display on failure, updates the navigation bar, and reports skipped data gaps. Remote failures
 * are shown as connection errors and leave the view as it was.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.agent.config.VmType;
import com.torrenex.b.cursor.Availability;
import com.torrenex.util.Direction;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionPercentage;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.torrenex.web.views.data.common.timerange.TimeRangeDataView;
import com.torrenex.web.views.data.common.timeline.InfoView;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.ui.Notification;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;

/**
 * A view that shows transaction data navigated by a cursor.
 *
 */
public abstract class TransactionView extends TimeRangeDataView implements TransactionNavigationTarget {
	/**
	 * Shown when auto update is active but the current range has no data yet.
	 */
	private InfoView noCurrentDataDisplay;
	/**
	 * Shown when the cursor's availability is DEV_MODE.
	 */
	private InfoView noDataDevModeDisplay;
	/**
	 * Null until the first load; each server call replaces it with the returned cursor.
	 */
	private TransactionCursor cursor;

	public TransactionView(String name, ViewEnvironment view) {
		super(name, view);
	}

	/**
	 * Fetches data for the cursor and populates the views.
	 *
	 * @param cursor
	 *            The cursor
	 * @return true if data was found
	 * @throws RemoteException
	 *             if the operation fails
	 */
	protected abstract boolean fetchData(TransactionCursor cursor) throws RemoteException;

	@Override
	protected abstract TransactionNavigationBar createNavigationBar();

	protected abstract TransactionDataType getTransactionDataType();

	@Override
	protected void postConstruct() {
		// Created before the base setup, so showNoDataDisplay finds them set whenever it runs
		// later.
		noCurrentDataDisplay = new InfoView(
				"No current data has been recorded. Try to change to previous times to see historical data.");
		noDataDevModeDisplay = new InfoView(
				"With the free development license, torrenex only shows data from the last 24 hours");
		super.postConstruct();
	}

	@Override
	public TransactionNavigationBar getNavigationBar() {
		return (TransactionNavigationBar) super.getNavigationBar();
	}

	@Override
	public void updateData() {
		super.updateData();
		TransactionNavigationBar bar = getNavigationBar();
		boolean newCurrent = bar.isEndModeNow();
		// Without a cursor, the bar's mode picks the latest data or the data nearest the start of
		// the bar's range.
		if (cursor == null) {
			if (newCurrent) {
				showCurrent();
			} else {
				long fetchTime = getCursorTime(bar);
				switchTime(fetchTime, false);
			}
		} else if (hasParametersChanged()) {
            resetCursor();
        } else {
			if (newCurrent && !cursor.isLatest()) {
			    // case: user selects current again
				showCurrent();
			} else if (!newCurrent && bar.getEndTime() != getCurrentEndTime()) {
			    // case: another range should be selected
				long fetchTime = getCursorTime(bar);
				switchTime(fetchTime, false);
			}
		}
	}

	protected long getCursorTime(TransactionNavigationBar bar) {
		// End 1,600,000 with a 600,000 ms extent gives a range start of 1,000,000.
		return bar.getEndTime() - bar.getSelectedInterval().getTimeExtent();
	}

	/**
	 * Activates the data loader and shows the first entry. This is called if the user changes VM or interval
	 * selection.
	 */
	protected void resetCursor() {
	    // Hidden first so the panel does not keep showing data for the previous selection while
	    // the cursor is rebuilt.
	    hideDetailPanel();
        try {
            cursor = getServerConnection().refineTransactionCursor(cursor, getSelectedVm(), getNavigationBar().getSelectedInterval());
            changeCursor(Direction.CURRENT);
        } catch (RemoteException ex) {
            TorrenexApplication.showConnectionError(ex);
        }
    }

    /**
     * Checks if the current selection still matches the cursor.
     *
     * @return true if it has changed
     */
    protected boolean hasParametersChanged() {
		// Without a cursor nothing can have changed, so the result is false.
		return cursor != null && (hasVmSelectionChanged() || hasIntervalSelectionChanged());
	}

	/**
	 * Only navigates the cursor without fetching data.
	 *
	 * @param direction
	 *            The direction
	 */
	public void changeCursorNoData(Direction direction) {
		try {
			// Unlike changeCursor, no data is fetched, no no-data display is set and no gap is
			// reported; only the bar follows the new cursor.
			cursor = getServerConnection().filterTransactions(cursor, direction);
			updateCursor();
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	protected void updateCursor() {
		getNavigationBar().showCursor(cursor);
	}

	protected TransactionCursor getCursor() {
		return cursor;
	}

	private boolean hasVmSelectionChanged() {
		if (cursor == null) {
			return false;
		}
		VM vm = cursor.getVm();
		// Because && binds tighter, this is true for a null VM or for a group node with an empty
		// display path. Both cases compare against isAllVmsSelected instead of by equality.
		if (vm == null || vm.isGroupNode() && vm.getDisplayHierarchyPath().equals("")) {
			return !isAllVmsSelected();
		}
		return !vm.equals(getSelectedVm());
	}

	private boolean hasIntervalSelectionChanged() {
		// Intervals are enum constants, so a reference comparison is enough.
		return cursor != null && cursor.getInterval() != getSelectedInterval();
	}

	protected TransactionTreeInterval getSelectedInterval() {
		return getNavigationBar().getSelectedInterval();
	}

	@Override
	protected void showNoDataDisplay() {
		// Every no-data case clears the pooled VM list and disables export before a display is
		// chosen.
		setScrollable(false);
		getNavigationBar().setPooledVmIds((long[])null);
		getNavigationBar().setExportEnabled(false);
		// Without a cursor, or without auto update, the base no-data display is used. DEV_MODE and
		// the auto-update case get their own messages.
		if (cursor == null) {
			super.showNoDataDisplay();
		} else if (cursor.getAvailability() == Availability.DEV_MODE) {
			hideDetailPanel();
			getContainer().setContent(noDataDevModeDisplay);
		} else if (!getNavigationBar().isAutoUpdateActive()) {
			super.showNoDataDisplay();
		} else {
			// no data has arrived for current range
			hideDetailPanel();
			getContainer().setContent(noCurrentDataDisplay);
		}
	}

	/**
	 * Loads data for the most recent report.
	 */
	public void showCurrent() {
		try {
			cursor = getServerConnection().openTransactionCursor(getSelectedVm(), getNavigationBar().getSelectedInterval(),
					getTransactionDataType());
			// On unusable data the bar is still updated, so its buttons match the new cursor.
			if (cursor.getAvailability().isUsable()) {
				changeCursor(Direction.CURRENT);
			} else {
				showNoDataDisplay();
				updateCursor();
			}
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	@Override
	public void refreshTriggered() {
		super.refreshTriggered();
		if (cursor != null) {
			// With auto update on, newer data reloads the view. Otherwise a disabled next button
			// on the latest cursor is re-enabled once newer data appears.
			if (getNavigationBar().isAutoUpdateActive()) {
				if (isNewerCursorAvailable()) {
					showCurrent();
				}
			} else if (cursor.isLatest() && !getNavigationBar().isNextEnabled()) {
				// next button may have been disabled because no later data was available
				if (isNewerCursorAvailable()) {
					getNavigationBar().setNextEnabled(true);
				}
			}
		}
	}

	private boolean isNewerCursorAvailable() {
		try {
			TransactionCursor latest = getServerConnection().openTransactionCursor(getSelectedVm(),
					getSelectedInterval(), getTransactionDataType());
			// Opens a fresh latest cursor on each call, and only a strictly later start time
			// counts as newer.
			return latest.getStartTime() > cursor.getStartTime();
		} catch (RemoteException ex2) {
			// A connection error counts as no newer data, so refresh does nothing more.
			TorrenexApplication.showConnectionError(ex2);
			return false;
		}
	}

	public long getCurrentEndTime() {
		// Needs a non-null cursor; the callers in this class check for one first.
		return cursor.getStartTime() + cursor.getInterval().getTimeExtent();
	}

	public void switchTime(long mTime) {
		switchTime(mTime, true);
	}

	/**
	 * Loads the data for another time.
	 *
	 * @param mTime
	 *            The time to show
	 * @param atStart
	 *            true if the data should start at the given time, false if the nearest start time should be used
	 */
	public void switchTime(long mTime, boolean atStart) {
		try {
			cursor = getServerConnection().getTimedTransactionCursor(getSelectedVm(),
					getNavigationBar().getSelectedInterval(), getTransactionDataType(), mTime,
					atStart ? TimeRequirement.START_TIME : TimeRequirement.NEAREST_START_TIME);
			changeCursor(Direction.CURRENT);
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	@Override
	public Collection<TransactionTreeInterval> getIntervals() {
		return EnumSet.allOf(TransactionTreeInterval.class);
	}

	@Override
	public TransactionTreeInterval getInitialInterval() {
		return TransactionTreeInterval.TEN_MINUTE;
	}

	@Override
	public void changeCursor(Direction direction) {
		// Does nothing until a cursor has been opened by showCurrent, switchTime or resetCursor.
		if (cursor == null) {
			return;
		}
		try {
			cursor = getServerConnection().filterTransactions(cursor, direction);
			// Export is enabled only when the subclass found data; otherwise the no-data display
			// is set.
			if (!fetchData(cursor)) {
				showNoDataDisplay();
			} else {
				getNavigationBar().setExportEnabled(true);
			}
			// The bar is updated in both cases, after the content, so its buttons reflect the
			// filtered cursor.
			updateCursor();
			long gap = cursor.getGap();
			if (gap > 0) {
				Notification.show("Skipped a data gap of " + getGapVerbose(gap));
			}
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	private String getGapVerbose(long gap) {
		// Above two days the gap is reported in days, above two hours in hours, otherwise in
		// minutes, all rounded down by integer division. For example, 180,000,000 ms gives 2 days
		// and 3,000,000 ms gives 50 minutes. The thresholds fit in int.
		if (gap > 1000 * 60 * 60 * 24 * 2) {
			return getGapVerbose(gap / (1000 * 60 * 60 * 24), "day");
		} else if (gap > 1000 * 60 * 60 * 2) {
			return getGapVerbose(gap / (1000 * 60 * 60), "hour");
		} else {
			return getGapVerbose(gap / (1000 * 60), "minute");
		}
	}

	private String getGapVerbose(long gapTime, String unit) {
		StringBuilder builder = new StringBuilder();
		builder.append(gapTime).append(' ').append(unit);
		// Any count above 1 gets an "s", so 2 gives "2 hours" and 1 gives "1 hour".
		if (gapTime > 1) {
			builder.append('s');
		}
		return builder.toString();
	}

	@Override
	protected MessagePanel createNoDataDisplay() {
		return new InfoView(
				"No recorded data is available for the selected range. Try to switch to a larger time interval.");
	}
	
	/**
	 * Builds a text for the status info display.
	 *
	 * @param percentage
	 *            The percentage
	 * @return The info, may be null if no info needs to be shown
	 */
	protected String buildInfoText(TransactionPercentage percentage) {
		int max = percentage.getMaxIntervalPercentage();
		int min = percentage.getMinIntervalPercentage();
		// Null when every interval is fully recorded or in small screenshot mode. Min 80 and max
		// 95 give "Only 80 to 95 % ..."; equal values give "Only 80 % ...".
		if ((max == 100 && min == 100) || TorrenexApplication.getInstance().isSmallScreenShot()) {
			return null;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("Only ");
			builder.append(min);
			if (max != min) {
				builder.append(" to ").append(max);
			}
			builder.append(" % of the selected interval has recorded data. The displayed data may not be comparable to other intervals.");
			return builder.toString();
		}
	}
	
	@Override
	public void vmSelectionChanged() {
		// Warns only while this view is showing and has a cursor; the base handler runs in every
		// case.
		if (getViewEnvironment().isShowing(this) && getCursor() != null) {
			VM vm = getViewEnvironment().getSelectedVm();
			// The warning is limited to a pooled VM on the DAY interval whose current end is not
			// on minute 0.
			if (vm != null && vm.getType() == VmType.POOLED && getSelectedInterval() == TransactionTreeInterval.DAY &&
					!isFullHour(getCurrentEndTime())) {
				UiUtils.showWarning("Pooled VMs only have 1-day interval data <b>aligned to full hours</b>.<br/><br/>Switch to the 1-hour data interval to show data up to the current instant.");
			}
		}
		super.vmSelectionChanged();
	}

	private boolean isFullHour(long time) {
		Calendar timePoint = Calendar.getInstance();
		timePoint.setTimeInMillis(time);
		// Only the minute field is checked, in the default time zone, so seconds and milliseconds
		// are ignored.
		return timePoint.get(Calendar.MINUTE) == 0;
	}
}
