/*
 * Draws a timeline of transaction intervals for a host view that is both a TransactionView and a
 * TimeLineHost. Most decisions read the host's navigation bar. The fixed window follows its "now"
 * end mode, and each scroll step equals the selected interval's extent. Before a message is shown,
 * the timeline switches to the minimum timeline interval of the selected transaction interval.
 * Clicking a point selects the matching transaction interval in the bar and jumps to a time half
 * an extent before the click. getCenterTime applies the same half-extent shift.
 */
package com.torrenex.web.views.data.common.transaction;

import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.web.views.data.common.timeline.TimeLineHost;
import com.torrenex.web.views.data.common.timeline.TimeLinePanel;
import com.vaadin.addon.charts.PointClickEvent;

import java.util.Collection;
import java.util.Date;

/**
 * Displays the history of transaction intervals.
 *
 * @param <T>
 *            The host view type
 */
public abstract class TransactionIntervalChart<T extends TransactionView & TimeLineHost> extends TimeLinePanel<T> {
	public TransactionIntervalChart(T view) {
		super(view);
	}

	@Override
	protected String getItemName() {
		return "interval";
	}

	@Override
	protected void showMessage(String message) {
		// set time line interval to match the selected interval
		TransactionTreeInterval selectedInterval = getHost().getNavigationBar().getSelectedInterval();
        TelemetryInterval minimumTimeLineInterval = selectedInterval.getMinimumTimeLineInterval();
        // Switches only if that minimum interval is one this chart offers and the timeline is not
        // already mapped to the selected interval.
        if (getIntervals().contains(minimumTimeLineInterval) && getInterval().getTransactionTreeTimeLineInterval() != selectedInterval) {
	        setInterval(minimumTimeLineInterval);
	    }
		super.showMessage(message);
	}

	@Override
	protected boolean isFixedWindow() {
		return getHost().getNavigationBar().isEndModeNow();
	}

	@Override
	protected long getScrollStep() {
		// One scroll step moves by a whole selected interval, for example 600,000 ms for a
		// ten-minute extent.
		return getHost().getNavigationBar().getSelectedInterval().getTimeExtent();
	}

	@Override
	public Collection<TelemetryInterval> getIntervals() {
		return TransactionTreeInterval.ALL_TIME_LINE_INTERVALS;
	}

	@Override
	public void onPointClick(Date date, PointClickEvent point) {
		TransactionTreeInterval selectedInterval = getInterval().getTransactionTreeTimeLineInterval();
		// Timeline intervals without a matching transaction interval ignore clicks.
		if (selectedInterval != null) {
		    getHost().getNavigationBar().setSelectedInterval(selectedInterval);
		    long start = toIntervalStart(date, selectedInterval);
			// A start of 0 from toIntervalStart makes the bar follow the present instead of
			// jumping to a fixed time.
			if (start == 0) {
				getHost().getNavigationBar().setEndModeNow();
			} else {
				super.onPointClick(new Date(start), point);
			}
		}
	}
	
	/**
	 * Shifts the center time back by half a transaction interval.
	 */
	@Override
	protected long getCenterTime() {
		TransactionTreeInterval selectedInterval = getInterval().getTransactionTreeTimeLineInterval();
		if (selectedInterval != null) {
			// With an extent of 600,000 ms the center moves 300,000 ms earlier.
			return super.getCenterTime() - selectedInterval.getTimeExtent() / 2;
		}
		return super.getCenterTime();
	}

	protected long toIntervalStart(Date date, TransactionTreeInterval selectedInterval) {
		// A click at 1,000,000 ms with a 600,000 ms extent yields 700,000 ms.
		return date.getTime() - selectedInterval.getTimeExtent() / 2;
	}
}
