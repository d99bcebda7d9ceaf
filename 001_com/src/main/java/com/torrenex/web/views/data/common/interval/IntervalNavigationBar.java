package com.torrenex.web.views.data.common.interval;

import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;
import com.torrenex.web.views.export.ExportButton;
import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A navigation bar over a time window: the window spans the extent of the selected interval and
 * ends either at the current time (live) or at a fixed end. It can be zoomed to the next shorter
 * or longer interval of its provider, and moved back and forth; moving past the current time
 * makes it live again. Each change that needs new data reloads the provider.
 *
 * @param <I> the intervals
 */
public abstract class IntervalNavigationBar<I extends TelemetryInterval> extends NavigationBar {

	public static final String INTERVAL_SELECT_ID = "intervalSelect";
	public static final String PREVIOUS_BUTTON_ID = "previousWindowButton";
	public static final String NEXT_BUTTON_ID = "nextWindowButton";
	public static final String LIVE_BUTTON_ID = "liveButton";

	private final IntervalProvider<I> provider;
	private final List<I> intervals;
	private I interval;
	private boolean live = true;
	private long windowEnd;
	private boolean updating;
	private boolean previousDataAvailable = true;
	private boolean controlsEnabled = true;

	private ComboBox<I> intervalSelect;
	private Button previousButton;
	private Button nextButton;
	private Button liveButton;
	private Button exportButton;

	protected IntervalNavigationBar(IntervalProvider<I> provider) {
		this.provider = provider;
		this.intervals = new ArrayList<>(provider.getIntervals());
		this.interval = provider.getInitialInterval();
	}

	@Override
	protected void configure() {
		super.configure();
		createTimeRangeComponents();
	}

	protected void createTimeRangeComponents() {
		intervalSelect = new ComboBox<>(null, intervals);
		intervalSelect.setId(INTERVAL_SELECT_ID);
		intervalSelect.setEmptySelectionAllowed(false);
		intervalSelect.setTextInputAllowed(false);
		intervalSelect.setValue(interval);
		intervalSelect.addValueChangeListener((ComboBox.ValueChangeListener<I> & Serializable) e -> {
			if (!isUpdating() && e.getValue() != null) {
				interval = e.getValue();
				updateZoomButtons();
				fireIntervalChanged();
			}
		});
		previousButton = new Button();
		previousButton.setId(PREVIOUS_BUTTON_ID);
		previousButton.setIcon(IconSet.arrowLeft);
		previousButton.setDescription("Show the previous time window", ContentMode.HTML);
		previousButton.addClickListener((Button.ClickListener & Serializable) e -> updateTimeRangeLayout(Direction.PREVIOUS, e.isCtrlKey()));
		nextButton = new Button();
		nextButton.setId(NEXT_BUTTON_ID);
		nextButton.setIcon(IconSet.arrowRight);
		nextButton.setDescription("Show the next time window", ContentMode.HTML);
		nextButton.addClickListener((Button.ClickListener & Serializable) e -> updateTimeRangeLayout(Direction.NEXT, e.isCtrlKey()));
		liveButton = new Button("Now");
		liveButton.setId(LIVE_BUTTON_ID);
		liveButton.setDescription("Follow the current time", ContentMode.HTML);
		liveButton.addClickListener((Button.ClickListener & Serializable) e -> {
			resetWindow();
			fireIntervalChanged();
		});
		// Without an export handler there is no export button.
		ExportButton exportHandler = provider.createExportHandler();
		if (exportHandler != null)
			exportButton = exportHandler.createButton();
	}

	@Override
	protected void addSectionIndexes(List<Integer> sectionIndexes) {
		super.addSectionIndexes(sectionIndexes);
		sectionIndexes.add(getPreferredWidth());
	}

	@Override
	protected void addSection(NavigationBarSection section) {
		addStartComponents(section);
		if (shouldShowSection(section)) {
			addControls(section);
		}
		addEndComponents(section);
		updateSelection();
	}

	/**
	 * The interval select, where the interval can be chosen directly.
	 */
	protected void addStartComponents(NavigationBarSection section) {
		if (isIntervalSelectable()) {
			section.addComponentTo(new Label("Show"));
			section.addComponentTo(intervalSelect);
		}
	}

	/**
	 * The buttons that move the window.
	 */
	protected void addControls(NavigationBarSection section) {
		// A spacer before them keeps the buttons together at the end of the bar.
		section.remove();
		section.addComponentTo(previousButton);
		section.addComponentTo(nextButton);
		section.addComponentTo(liveButton);
	}

	protected void addEndComponents(NavigationBarSection section) {
		if (exportButton != null)
			section.addComponentTo(exportButton);
	}

	/**
	 * Whether the section shows the buttons that move the window.
	 */
	public boolean shouldShowSection(NavigationBarSection section) {
		return true;
	}

	protected boolean isIntervalSelectable() {
		return true;
	}

	/**
	 * Sections narrower than the compact breakpoint use the short layout.
	 */
	protected boolean isCompact(NavigationBarSection section) {
		return section.isBeforeIndex(getCompactBreakpoint());
	}

	protected int getCompactBreakpoint() {
		return getPreferredWidth();
	}

	protected int getPreferredWidth() {
		return 1000;
	}

	/**
	 * The number of component groups the bar lays out: start, controls and end.
	 */
	protected int getSectionCount() {
		return 3;
	}

	protected boolean isZoomAllowed() {
		return true;
	}

	protected void setZoomInEnabled(boolean value) {
	}

	protected void setZoomOutEnabled(boolean value) {
	}

	protected void onIntervalChanged(I interval) {
	}

	public I getInterval() {
		return interval;
	}

	/**
	 * Sets the interval without reloading.
	 */
	public void setInterval(I interval) {
		this.interval = interval;
		runUpdating(() -> {
			if (intervalSelect != null) {
				intervalSelect.setValue(interval);
			}
		});
		updateZoomButtons();
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * The end of the window: the current time while live.
	 */
	public long getEndTime() {
		return live ? getServerTime() : windowEnd;
	}

	/**
	 * Whether the window shows the latest data, so there is nothing to move forward to.
	 */
	public boolean isAtLatestData() {
		return live || windowEnd >= getServerTime();
	}

	/**
	 * Moves the window to end at the given time, without reloading; an end at or after the current
	 * time makes the window live.
	 */
	public void moveTo(long endTime) {
		if (endTime >= getServerTime()) {
			live = true;
		} else {
			live = false;
			windowEnd = endTime;
		}
	}

	/**
	 * Lets the window follow the current time again.
	 */
	public void resetWindow() {
		live = true;
		refreshWindow();
	}

	/**
	 * Brings the buttons in line with the window after it was moved.
	 */
	public void refreshWindow() {
		updateSelection();
	}

	/**
	 * Back to the initial interval, following the current time.
	 */
	public void resetNavigation() {
		live = true;
		setInterval(provider.getInitialInterval());
	}

	/**
	 * Moves the window by its extent (half of it with ctrl) and reloads.
	 */
	public void updateTimeRangeLayout(Direction direction, boolean ctrl) {
		long step = ctrl ? interval.getTimeExtent() / 2 : interval.getTimeExtent();
		if (direction == Direction.PREVIOUS) {
			if (!previousDataAvailable) {
				return;
			}
			moveTo(getEndTime() - step);
		} else if (direction == Direction.NEXT) {
			if (isAtLatestData()) {
				return;
			}
			moveTo(getEndTime() + step);
		}
		updateSelection();
		fireIntervalChanged();
	}

	public void zoomIn() {
		zoomInAt(new Date(getEndTime() - interval.getTimeExtent() / 2));
	}

	public void zoomOut() {
		zoomOutAt(new Date(getEndTime() - interval.getTimeExtent() / 2));
	}

	/**
	 * The next shorter interval, centred on the given time.
	 */
	public void zoomInAt(Date center) {
		zoomTo(intervals.indexOf(interval) - 1, center);
	}

	/**
	 * The next longer interval, centred on the given time.
	 */
	public void zoomOutAt(Date center) {
		zoomTo(intervals.indexOf(interval) + 1, center);
	}

	private void zoomTo(int index, Date center) {
		if (!isZoomAllowed() || index < 0 || index >= intervals.size()) {
			return;
		}
		I newInterval = intervals.get(index);
		setInterval(newInterval);
		moveTo(center.getTime() + newInterval.getTimeExtent() / 2);
		updateSelection();
		fireIntervalChanged();
	}

	public void updateZoomButtons() {
		int index = intervals.indexOf(interval);
		setZoomInEnabled(controlsEnabled && isZoomAllowed() && index > 0);
		setZoomOutEnabled(controlsEnabled && isZoomAllowed() && index >= 0 && index < intervals.size() - 1);
	}

	/**
	 * Brings the buttons in line with the window and the data.
	 */
	public void updateSelection() {
		if (previousButton == null) {
			return;
		}
		previousButton.setEnabled(controlsEnabled && previousDataAvailable);
		nextButton.setEnabled(controlsEnabled && !isAtLatestData());
		liveButton.setEnabled(controlsEnabled && !live);
		updateZoomButtons();
	}

	public void setPreviousDataAvailable(boolean available) {
		previousDataAvailable = available;
	}

	public void setControlsEnabled(boolean enabled) {
		controlsEnabled = enabled;
		if (intervalSelect != null) {
			intervalSelect.setEnabled(enabled);
		}
		updateSelection();
	}

	/**
	 * Tells the provider that the interval or the window changed, so it reloads.
	 */
	protected void fireIntervalChanged() {
		onIntervalChanged(interval);
		provider.updateData();
	}

	/**
	 * Tells the provider that another part of the data was chosen.
	 */
	protected void fireSelectionChanged() {
		provider.updateData();
	}

	/**
	 * Runs changes made by code; value listeners see isUpdating and do not fire.
	 */
	protected void runUpdating(Runnable runnable) {
		boolean previous = updating;
		updating = true;
		try {
			runnable.run();
		} finally {
			updating = previous;
		}
	}

	protected boolean isUpdating() {
		return updating;
	}

	protected IntervalProvider<I> getProvider() {
		return provider;
	}

	/**
	 * 0 when the server cannot be reached, after the connection error has been shown.
	 */
	protected long getServerTime() {
		try {
			return TorrenexApplication.getInstance().getRemoteService().getServerTime();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return 0;
		}
	}
}
