/*
 * A Vaadin toolbar that lets the user pick a time-range interval from an IntervalProvider, choose
 * whether the range ends now or at a fixed date, and step through time or between intervals.
 * createTimeRangeComponents, run from configure, builds the controls and their listeners, and
 * layoutComponents places them into a section. Programmatic updates go through runSilently, which
 * raises a shared silent flag so the listeners skip refreshing and publishing. Changes reach the
 * provider through refreshData and reach the application's data triggers as a TimeRangeQuery
 * through updateQuery; restoreInterval reads that query back. Subclasses supply the next/previous
 * navigation and the auto-update default.
 */
package com.torrenex.web.views.data.common.timerange;

import com.welneria.framework.events.DateTimeConversions;
import com.torrenex.data.base.TimeRangeInterval;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.CaptionedSelect;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.NarrowDateTimeField;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.export.ExportButton;
import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Navigation bar for selecting a time range interval and its end time.
 */
public abstract class TimeRangeNavigationBar<I extends TimeRangeInterval> extends NavigationBar {

	public static final String AUTO_UPDATE_CHECKBOX_ID = "autoUpdateCheckBox";

	public static final String INTERVAL_SELECT_ID = "intervalSelect";

	public static final String END_MODE_SELECT_ID = "endModeSelect";

	public static final String END_DATE_FIELD_ID = "endDateField";

	public static final String PREVIOUS_BUTTON_ID = "previousButton";

	public static final String NEXT_BUTTON_ID = "nextButton";

	private CaptionedSelect<I> intervalSelectBox;

	private EnumShortNameSelect<EndMode> endModeSelect;

	private NarrowDateTimeField endDateField;

	private Button previousButton;

	private Button nextButton;

	private CheckBox autoUpdateCheckBox;

	private Button exportButton;

	/**
	 * True while runSilently is running; the value-change listeners check it through isSilent and
	 * then skip refreshData and updateQuery.
	 */
	private boolean silent;
	private IntervalProvider<I> intervalProvider;

	/**
	 * Set by setEndTime only when the requested time equals the interval's time extent; while it
	 * is non-null, getEndTime returns it and ignores the date field.
	 */
	private Long fixedEndTime;

	/**
	 * Ordered copy of the provider's intervals; the selected interval's index in it drives
	 * previous/next availability and getAdjacentInterval.
	 */
	private ArrayList<I> intervals;

	public TimeRangeNavigationBar(IntervalProvider<I> intervalProvider) {
		this.intervalProvider = intervalProvider;
	}

	@Override
	protected void init() {
		super.init();
	}

	protected abstract void navigateNext(boolean silent);

	protected abstract void navigatePrevious(boolean silent);

	protected abstract boolean isAutoUpdate();

	protected boolean isAutoUpdateSelected() {
		return autoUpdateCheckBox.getValue();
	}

	@SuppressWarnings("unchecked")
	public void restoreInterval() {
		runSilently(() -> {
			TimeRangeQuery<I> query = TorrenexApplication.getInstance().getDataTriggers().getQuery(getIntervalClass());
			if (query != null) {
				setSelectedInterval(query.getInterval());
				if (query.isNow()) {
					setEndModeNow();
				} else
					setEndTime(query.getEndTime());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Class<I> getIntervalClass() {
		return (Class<I>) getSelectedInterval().getClass();
	}

	@Override
	protected void addSectionIndexes(List<Integer> thresholds) {
		super.addSectionIndexes(thresholds);
		thresholds.add(getBarWidth());
	}

	@Override
	protected void configure() {
		super.configure();
		createTimeRangeComponents();
	}

	@Override
	protected void addSection(NavigationBarSection section) {
		// When isVisible holds, the section's current content is removed first; components are
		// laid out in both cases.
		if (isVisible(section)) {
			section.remove();
		}
		layoutComponents(section);
	}

	public boolean isVisible(NavigationBarSection section) {
		// Defined as the negation of isAllowed, so a section counts as visible exactly when it is
		// not before the minimum width.
		return !isAllowed(section);
	}

	public boolean isAllowed(NavigationBarSection section) {
		return section.isBeforeIndex(getMinWidth());
	}

	protected IntervalProvider<I> getIntervalProvider() {
		return intervalProvider;
	}

	@SuppressWarnings("serial")
	protected void createTimeRangeComponents() {
		// The initial value is set before the listener is registered, so building the select
		// triggers no refresh or query.
		intervals = new ArrayList<I>(intervalProvider.getIntervals());
		intervalSelectBox = new CaptionedSelect<I>(null, intervalProvider.getIntervals());
		intervalSelectBox.setId(INTERVAL_SELECT_ID);
		intervalSelectBox.setValue(intervalProvider.getInitialInterval());
		intervalSelectBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
			@SuppressWarnings("unchecked")
			I interval = intervalSelectBox.getValue();
			onIntervalChanged(interval);
			// An interval without auto-update support cannot end at now, so the bar switches
			// silently to DATE mode at the current server time; the notification appears only if
			// the auto-update box was ticked.
			if (!interval.isAutoUpdateSupported() && isEndModeNow()) {
				runSilently(() -> {
					endModeSelect.setValue(EndMode.DATE);
					endDateField.setValue(DateTimeConversions.toLocalDateTime(getServerTime()));
				});
				if (isAutoUpdateSelected()) {
					Notification.show("Auto-update mode was disabled",
							"Auto-update mode is not available for the selected interval, showing a fixed time instead",
							Notification.Type.HUMANIZED_MESSAGE);
				}
			}
			// Hiding the mode select keeps NOW from being chosen again for such an interval.
			endModeSelect.setVisible(interval.isAutoUpdateSupported());
			if (!isSilent()) {
				refreshData();
				updateQuery();
			}
		});

		endModeSelect = EnumShortNameSelect.of(EndMode.class);
		endModeSelect.setId(END_MODE_SELECT_ID);
		endModeSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
			if (!isSilent()) {
				// Seeding the date field here is not user originated, so the field's listener does
				// not refresh; only the NOW branch calls refreshData.
				if (endModeSelect.getValue() == EndMode.DATE) {
					endDateField.setValue(DateTimeConversions.toLocalDateTime(getServerTime()));
				} else {
					refreshData();
				}
				updateControls();
				updateQuery();
			}
		});

		endDateField = new NarrowDateTimeField();
		endDateField.setId(END_DATE_FIELD_ID);
		endDateField.applyResolution(DateTimeResolution.MINUTE);
		endDateField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
			if (!isSilent()) {
				// Only user edits refresh data; values set by code, such as the seeding in the
				// mode listener, are ignored here.
				if (e.isUserOriginated()) {
					refreshData();
				}
			}
		});

		previousButton = new Button();
		previousButton.setId(PREVIOUS_BUTTON_ID);
		previousButton.setDescription("Show previous values at the same resolution", ContentMode.HTML);
		previousButton.setIcon(IconSet.arrowLeft);
		// Holding Ctrl passes true as the silent argument that navigate forwards to navigateNext
		// or navigatePrevious.
		previousButton.addClickListener((Button.ClickListener & Serializable) e -> navigate(Direction.PREVIOUS, e.isCtrlKey()));
		nextButton = new Button();
		nextButton.setId(NEXT_BUTTON_ID);
		nextButton.setIcon(IconSet.arrowRight);
		nextButton.setDescription("Show next values at the same resolution", ContentMode.HTML);
		nextButton.addClickListener((Button.ClickListener & Serializable) e -> {
			navigate(Direction.NEXT, e.isCtrlKey());
		});
		autoUpdateCheckBox = new CheckBox("Auto-update", isAutoUpdate());
		autoUpdateCheckBox.setId(AUTO_UPDATE_CHECKBOX_ID);
		autoUpdateCheckBox
				.setDescription("If selected, the view will be updated automatically as new data points become available",
						ContentMode.HTML);
		// The export button stays null when the provider returns no handler, which
		// layoutComponents and setExportEnabled check.
		ExportButton exportHandler = intervalProvider.createExportHandler();
		if (exportHandler != null)
			exportButton = exportHandler.createButton();
	}

	protected void layoutComponents(NavigationBarSection section) {
		addIntervalSelect(section);
		section.addComponentTo(new Label("up to"));
		section.addComponentTo(endModeSelect);
		// The shrink and rebuild happen after the mode select is added and before the date field.
		if (isAllowed(section)) {
			section.shrink();
			section.rebuild();
		}
		section.addComponentTo(endDateField);
		if (isAutoUpdateVisible())
			section.addComponentTo(autoUpdateCheckBox);
		section.addComponentTo(previousButton);
		section.addComponentTo(nextButton);
		if (exportButton != null) {
			section.addComponentTo(exportButton);
		}
	}

	protected int getMinWidth() {
		return getBarWidth();
	}

	protected int getBarWidth() {
		return 690;
	}

	protected void addIntervalSelect(NavigationBarSection section) {
		section.addComponentTo(new Label("Show"));
		section.addComponentTo(intervalSelectBox);
	}

	protected void onIntervalChanged(I interval) {
	};

	protected boolean isAutoUpdateVisible() {
		return true;
	}

	public void updateControls() {
		// Example with three intervals: index 0 gives previous false and next true, index 2 gives
		// previous true and next false, and a selection missing from the list (index -1) gives
		// false for both.
		boolean dateMode = endModeSelect.getValue() == EndMode.DATE;
		endDateField.setVisible(dateMode);
		if (endModeSelect.getValue() != EndMode.DATE) {
			nextButton.setEnabled(false);
		}
		autoUpdateCheckBox.setVisible(isAutoUpdateVisible() && isEndModeNow());
		I interval = getSelectedInterval();
		int index = intervals.indexOf(interval);
		onPreviousAvailable(index > 0);
		onNextAvailable(index > -1 && index < intervals.size() - 1);
	}

	protected void onPreviousAvailable(boolean b) {
	}

	protected void onNextAvailable(boolean b) {
	}

	public void setPreviousEnabled(boolean b) {
		previousButton.setEnabled(b);
	}

	public boolean isNextEnabled() {
		return nextButton.isEnabled();
	}

	public void setNextEnabled(boolean b) {
		nextButton.setEnabled(b);
	}

	public void setExportEnabled(boolean b) {
		if (exportButton != null)
			exportButton.setEnabled(b);
	}

	public void refreshData() {
		intervalProvider.updateData();
	}

	/**
	 * Navigates in the given direction without reacting to the resulting
	 * value changes, then refreshes the data.
	 */
	public void navigate(Direction direction, boolean silent) {
		// The silent parameter is forwarded to the subclass and differs from the bar's own silent
		// flag, which is raised for the whole step and the refresh after it.
		runSilently(() -> {
			switch (direction) {
			case NEXT:
				navigateNext(silent);
				break;
			case PREVIOUS:
				navigatePrevious(silent);
				break;
			}
			refreshData();
		});
	}

	protected void setEndTime(long time) {
		// Callers here run this inside runSilently, so the mode select's listener does not reseed
		// the date field. Example: with a time extent of 3600000, passing 3600000 clears the field
		// and stores 3600000 in fixedEndTime, which getEndTime then returns.
		endModeSelect.setValue(EndMode.DATE);
		if (time == getTimeExtent()) {
			fixedEndTime = time;
			endDateField.setValue(null);
		} else {
			fixedEndTime = null;
			endDateField.setValue(DateTimeConversions.toLocalDateTime(time));
		}
		updateQuery();
	}

	protected void updateQuery() {
		// Subclasses can stop publication by overriding shouldUpdateQuery; the query carries the
		// interval, getQueryTime and the now flag.
		if (shouldUpdateQuery()) {
			TorrenexApplication.getInstance().getDataTriggers()
					.trigger(TimeRangeQuery.of(getSelectedInterval(), getQueryTime(), isEndModeNow()));
		}
	}

	protected boolean shouldUpdateQuery() {
		return true;
	}

	@SuppressWarnings("unchecked")
	public I getSelectedInterval() {
		return intervalSelectBox.getValue();
	}

	public void setSelectedInterval(I interval) {
		runSilently(() -> {
			intervalSelectBox.setValue(interval);
		});
	}

	public void navigateToTime(long time) {
		runSilently(() -> {
			setEndTime(time);
		});
		// Called outside the silent block so visibility and the previous/next state follow the new
		// DATE mode.
		updateControls();
	}

	public void setEndModeNow() {
		// Not wrapped in runSilently, so when the bar is not already silent the mode select's
		// listener also refreshes data and updates the controls.
		endModeSelect.setValue(EndMode.NOW);
		updateQuery();
	}

	public boolean isEndModeNow() {
		return endModeSelect.getValue() == EndMode.NOW;
	}

	public long getEndTime() {
		// End time is taken in priority order: fixedEndTime, then the date field, then the server
		// time.
		if (fixedEndTime != null) {
			return fixedEndTime;
		}
		LocalDateTime value = endDateField.getValue();
		if (value != null)
			return DateTimeConversions.toMillis(value);
		return getServerTime();
	}

	public boolean isAutoUpdateActive() {
		I interval = getSelectedInterval();
		return interval.isAutoUpdateSupported() && isEndModeNow() && autoUpdateCheckBox.getValue();
	}

	protected long getTimeExtent() {
		return getSelectedInterval().getTimeExtent();
	}

	protected long getQueryTime() {
		if (isEndModeNow()) {
			return getServerTime();
		} else
			return getEndTime();
	}

	protected long getServerTime() {
		try {
			// On a RemoteException the connection error is shown and 0 is returned, so callers
			// receive 0 as the time.
			return TorrenexApplication.getInstance().getRemoteService().getServerTime();
		} catch (RemoteException e1) {
			TorrenexApplication.showConnectionError(e1);
			return 0;
		}
	}

	protected void runSilently(Runnable runnable) {
		// The previous flag is saved and restored in finally, so nested calls keep the outer
		// silent state and an exception does not leave the bar silent.
		boolean s = this.silent;
		this.silent = true;
		try {
			runnable.run();
		} finally {
			this.silent = s;
		}
	}

	protected boolean isSilent() {
		return silent;
	}

	public void stepPrevious() {
		stepPrevious((Date) null);
	}

	public void stepPrevious(Date time) {
		step(Direction.PREVIOUS, time);
	}

	public void stepNext() {
		stepNext((Date) null);
	}

	public void stepNext(Date time) {
		step(Direction.NEXT, time);
	}

	private void step(Direction direction, Date time) {
		// Keeps the centre of the shown range when switching interval. Example in DATE mode:
		// extent 2h ending at 12:00 gives centre 11:00; an adjacent extent of 1h gives a new end
		// of 11:30, and if that lies after the server time the bar switches to NOW instead. In NOW
		// mode with no time given, only the interval changes.
		I interval = getAdjacentInterval(direction);
		if (interval != null) {
			if (time == null && !isEndModeNow()) {
				time = new Date(getEndTime() - getSelectedInterval().getTimeExtent() / 2);
			}
			if (time != null) {
				long endTime = time.getTime() + interval.getTimeExtent() / 2;
				if (endTime > getServerTime()) {
					setEndModeNow();
				} else {
					navigateToTime(endTime);
				}
			}
			// This set is not silent, so unless the caller is already silent the interval listener
			// runs and refreshes and publishes.
			intervalSelectBox.setValue(interval);
		}
	}

	private I getAdjacentInterval(Direction direction) {
		@SuppressWarnings("unchecked")
		TimeRangeInterval interval = (TimeRangeInterval) intervalSelectBox.getValue();
		int index = intervals.indexOf(interval);
		// Returns null when the selection is not in the list or the offset would step past either
		// end.
		if (index == -1)
			return null;
		int adjacentIndex = index + direction.getOffset();
		if (adjacentIndex < 0 || adjacentIndex >= intervals.size())
			return null;
		return intervals.get(adjacentIndex);
	}
}
