/*
 * Adds comparison controls to the transaction tree navigation bar: previous/next buttons and a
 * minute-resolution date field. Together they pick an earlier window to compare against the
 * current one. The date field holds the end of that window, and getComparisonTime subtracts one
 * interval extent from it. Button clicks and user edits both navigate the owning transaction view.
 * The view then reports the new cursor through onCursorChanged, which rewrites the date field and
 * the button states. Expanding the handler seeds the date, and collapsing clears it.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.welneria.framework.events.DateTimeConversions;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.NarrowDateTimeField;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.views.data.common.timeline.ComparisonHandler;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.Date;

public class TransactionTreeComparisonHandler extends ComparisonHandler {
	public static final String COMPARE_PREVIOUS_BUTTON_ID = "comparePreviousButton";
	public static final String COMPARE_NEXT_BUTTON_ID = "compareNextButton";
	public static final String COMPARE_DATE_FIELD_ID = "compareDateField";
	private Button previousButton;
	private Button nextButton;
	private NarrowDateTimeField dateField;

	public TransactionTreeComparisonHandler(TransactionTreeNavigationBar navigationBar) {
		super(navigationBar);
		// createControls runs from this constructor, so the buttons and field exist before the
		// navigation bar calls update.
		createControls();
	}

	@Override
	protected void createControls() {
		previousButton = new Button();
		previousButton.setId(COMPARE_PREVIOUS_BUTTON_ID);
		previousButton.setDescription("Show previous values at the same resolution", ContentMode.HTML);
		previousButton.setIcon(IconSet.arrowLeft);
		// The intersection cast makes the lambda serializable, so the listener can be serialized
		// with the component.
		previousButton.addClickListener((Button.ClickListener & Serializable) e -> {
			moveCursor(Direction.PREVIOUS);
		});
		nextButton = new Button();
		nextButton.setId(COMPARE_NEXT_BUTTON_ID);
		nextButton.setIcon(IconSet.arrowRight);
		nextButton.setDescription("Show next values at the same resolution", ContentMode.HTML);
		nextButton.addClickListener((Button.ClickListener & Serializable) e -> {
			moveCursor(Direction.NEXT);
		});
		dateField = new NarrowDateTimeField();
		dateField.setId(COMPARE_DATE_FIELD_ID);
		dateField.applyResolution(DateTimeResolution.MINUTE);
		dateField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
			// Only user edits trigger navigation. The values set programmatically by
			// onCursorChanged and onExpandedChanged do not loop back into navigate.
			if (e.isUserOriginated()) {
				resetCursor();
			}
		});
		// The superclass controls are created after this class's own controls.
		super.createControls();
	}

	private void resetCursor() {
		updateButtons();
		getNavigationBar().getTransactionView().navigate(Direction.CURRENT);
	}

	private void updateButtons() {
		LocalDateTime value = dateField.getValue();
		// Without a date there is no window to move, so both buttons are disabled. moveCursor
		// applies the same null check.
		if (value == null) {
			previousButton.setEnabled(false);
			nextButton.setEnabled(false);
			return;
		} else {
			// Next is enabled only if a full window after the date still ends before the current
			// time, allowing 1.5 extents. For example, with one-hour windows, a date of 10:00 and
			// a current time of 11:45, 10:00 plus 1.5 hours is 11:30, which is before 11:45, so
			// Next is enabled. The previous button is not touched here; onCursorChanged sets it.
			nextButton.setEnabled(DateTimeConversions.toMillis(value) + 1.5 * getComparisonWindow() < getNavigationBar().getTransactionView().getCurrentTime());
		}
	}

	private void moveCursor(Direction direction) {
		if (dateField.getValue() == null) {
			return;
		}
		getNavigationBar().getTransactionView().navigate(direction);
	}

	private long getComparisonWindow() {
		return getNavigationBar().getSelectedInterval().getTimeExtent();
	}

	@Override
	public void update(NavigationBarSection section) {
		super.update(section);
		if (getNavigationBar().isAllowed(section)) {
			section.expand();
			section.remove();
		}
		section.addLabel(getLabel());
		section.addComponentTo(previousButton);
		section.addComponentTo(nextButton);
		section.addComponentTo(dateField);
		// The spacer is sized to the expand button so the section's layout lines up.
		section.addComponent(Spacer.bindWidthTo(getButton()));
	}

	protected TransactionTreeNavigationBar getNavigationBar() {
		// The parent layout is the navigation bar passed to the constructor. The override of
		// getParentLayout below calls this, which reads the superclass value, so there is no
		// recursion.
		return (TransactionTreeNavigationBar) super.getParentLayout();
	}

	@Override
	protected void onExpandedChanged(boolean expanded) {
		super.onExpandedChanged(expanded);
		TransactionTreeNavigationBar navigationBar = getNavigationBar();
		if (expanded) {
			TransactionTreeInterval interval = navigationBar.getSelectedInterval();
			// When the bar ends at "now" or at an unaligned time, the cursor is first stepped to
			// the previous position without loading data. The end time is read only after that
			// step.
			if (navigationBar.isEndModeNow() || !interval.isAligned(new Date(navigationBar.getEndTime()))) {
				navigationBar.getTransactionView().changeCursorNoData(Direction.PREVIOUS);
			}
			long time = navigationBar.getEndTime() - interval.getTimeExtent();
			dateField.setValue(DateTimeConversions.toLocalDateTime(time));
		} else {
			dateField.setValue(null);
		}
		// Both branches end by refreshing the buttons and navigating to the current cursor.
		resetCursor();
	}

	public long getComparisonTime() {
		LocalDateTime value = dateField.getValue();
		if (value == null) {
			// Without a date the comparison window is the one that ends at the view's current
			// time.
			return getNavigationBar().getTransactionView().getCurrentTime() - getComparisonWindow();
		}
		return DateTimeConversions.toMillis(value) - getComparisonWindow();
	}

	public void onCursorChanged(TransactionCursor cursor) {
		previousButton.setEnabled(isPreviousAvailable(cursor));
		long time = cursor.getStartTime();
		long extent = getNavigationBar().getSelectedInterval().getTimeExtent();
		// The date field shows the end of the cursor's window, which is its start plus one extent,
		// matching what getComparisonTime subtracts.
		dateField.setValue(DateTimeConversions.toLocalDateTime(time + extent));
		updateButtons();
	}

	protected boolean isPreviousAvailable(TransactionCursor cursor) {
		// The latest cursor always allows Previous. Otherwise a remote query checks whether the
		// previous filtered window has usable data, and a connection failure shows an error and
		// disables the button.
		if (cursor.isLatest()) {
			return true;
		} else if (!cursor.getAvailability().isUsable()) {
			return false;
		}
		try {
			return TorrenexApplication
					.getInstance().getRemoteService().filterTransactions(cursor, Direction.PREVIOUS).getAvailability().isUsable();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return false;
		}
	}

	@Override
	protected VerticalLayout getParentLayout() {
		return getNavigationBar();
	}
}
