/*
 * Detail panel that draws a telemetry chart of the selected VM around the host's current time,
 * used as a timeline for picking a point. updateData reads the window end and interval from the
 * inner navigation bar and fetches telemetry for that window through the subclass's
 * fetchTelemetry. It hands the data to the inner display if computeAvailability accepts it.
 * Clicking a point calls the host's switchTime, and the point at the host's current end time gets
 * a special marker. The inner content and navigation-bar classes adapt the shared telemetry
 * display to this panel and write the outer infoLabel.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.data.base.TimeRangeInterval;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.widgets.CommentText;
import com.torrenex.web.common.widgets.SmallLinkButton;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.telemetry.TelemetryAction;
import com.torrenex.web.views.data.common.telemetry.TelemetryChartView;
import com.torrenex.web.views.data.common.telemetry.TelemetryDisplay;
import com.torrenex.web.views.data.common.telemetry.TelemetryNavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolUrl;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

public abstract class TimeLinePanel<T extends DataView & TimeLineHost> extends Panel implements ThemeAware,
		TelemetryChartView {

	public static final String PANEL_ID = "timeLinePanel";
	/**
	 * Created in the inner navigation bar's configure, so showMessage and setTimeRangeVisible
	 * depend on that having run first.
	 */
	private Label infoLabel;
	private T host;
	private TimeLineTelemetryContent content;
	private boolean dataAvailable;

	protected TimeLinePanel(T host) {
		this.host = host;
		setSizeFull();
		setId(PANEL_ID);
		content = new TimeLineTelemetryContent();
		setContent(content);
		// Registers for theme changes so the chart can be redrawn in the new theme.
		TorrenexApplication.getInstance().addThemeListener(this);
	}
	
	protected abstract TelemetryData fetchTelemetry(VM vm, long startTime, long endTime) throws RemoteException;

	protected abstract String getItemName();

	@Override
	public void themeChanged() {
		// A detached panel skips the redraw.
		if (isAttached()) {
			refreshContent();
		}
	}

	public boolean isDataAvailable() {
		return dataAvailable;
	}
	
	@Override
	public void updateData() {
		TelemetryData data = loadTelemetry();
		// After a remote failure data is null; computeAvailability decides whether the chart still
		// receives it, and by default it returns true.
		dataAvailable = computeAvailability(data);
		if (dataAvailable) {
			content.setTelemetryData(data);
		}
	}

	protected boolean computeAvailability(TelemetryData data) {
		return true;
	}

	public void refreshContent() {
		content.redrawChart();
	}
	
	public void showNode(TelemetryNode node) {
		content.getTimeLineControls().selectNode(node);
	}
	
	public TelemetryInterval getDefaultInterval() {
		// A trial license starts at three hours and any other license at one day;
		// getInitialInterval uses this value.
		return TorrenexApplication.getInstance().isTrialLicense() ? TelemetryInterval.THREE_HOURS
				: TelemetryInterval.ONE_DAY;
	}

	@Override
	public ExportButton createExportHandler() {
		return null;
	}

	@Override
	public boolean isZoomable() {
		return true;
	}

	@Override
	public void onPointClick(Date time, PointClickEvent e) {
		host.switchTime(time.getTime());
	}
	
	@Override
	public void onDateClick(Date date) {
	}

	@Override
	public void onItemClick(DataSeriesItem item) {
		// Compares the item's x value, converted to server time, with the marked end time; only an
		// exact match gets the current-position image.
		if (isMarkerEnabled()) {
			long endTime = getMarkedEndTime();
			if (content.toServerTime(((Long) item.getX()).longValue()) == endTime) {
				Marker marker = new Marker();
				marker.setSymbol(new MarkerSymbolUrl("/js/timeline_current_marker_16.png"));
				item.setMarker(marker);
			}
		}
	}
	
	protected long getMarkedEndTime() {
		return host.getCurrentEndTime();
	}

	protected boolean isMarkerEnabled() {
		return true;
	}

	@Override
	public String getTitle() {
		return "No data has been recorded so far";
	}
	
	@Override
	public boolean isTimeRangeVisible() {
		return false;
	}
	
	@Override
	public List<TelemetryAction> getActions() {
		return null;
	}
	
	public void onTimeChanged(long time) {
		TelemetryNavigationBar bar = content.getTimeLineControls();
		long end = bar.getEndTime();
		long intervalLength = bar.getInterval().getTimeExtent();
		// The window moves only when time falls outside [end - interval, end]. Example: with end
		// 10000 and extent 3600, time 8000 stays put, while time 6000 or 11000 moves the window.
		// Data is reloaded in every case.
		if (time > end || time < end - intervalLength) {
			bar.moveTo(time);
		}
		updateData();
	}
	
	private TelemetryData loadTelemetry() {
		try {
			TelemetryNavigationBar bar = content.getTimeLineControls();
			long endTime = bar.getEndTime();
			// The fetched window is the interval length ending at the bar's end time; for example,
			// end 10000 and extent 3600 fetch from 6400 to 10000.
			long startTime = endTime - getInterval().getTimeExtent();
			return fetchTelemetry(getSelectedVm(), startTime, endTime);
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return null;
		}
	}
	
	protected boolean isInRange(Date time, long step) {
		return content.hasDataNear(time, step);
	}

	/**
	 * The middle of the shown window.
	 */
	protected long getCenterTime() {
		// Example: end 10000 and extent 3600 give 8200.
		return content.getTimeLineControls().getEndTime() - getInterval().getTimeExtent() / 2;
	}

	protected TelemetryInterval getInterval() {
		TelemetryNavigationBar navBar = content.getTimeLineControls();
		return navBar.getInterval();
	}

	protected void setInterval(TelemetryInterval interval) {
		TelemetryNavigationBar navBar = content.getTimeLineControls();
		navBar.setInterval(interval);
	}

	protected VM getSelectedVm() {
		return host.getSelectedVm();
	}
	
	protected AgentService getTelemetryService() {
		return TorrenexApplication.getInstance().getRemoteService();
	}

	@SuppressWarnings("serial")
	private class TimeLineTelemetryContent extends TelemetryDisplay {

		public TimeLineTelemetryContent() {
			super(TimeLinePanel.this);
			setMargin(true);
			addStyleName("small-margin");
		}

		public TimeLineTelemetryNavigationBar getTimeLineControls() {
			return (TimeLineTelemetryNavigationBar) super.getControls();
		}
		
		protected TimeLinePanel<T>.TimeLineTelemetryNavigationBar createTimeLineControls() {
			return new TimeLineTelemetryNavigationBar(this);
		}

		@Override
		protected void layoutChildren() {
			// The help text is added after the children laid out by the base display.
			super.layoutChildren();
			CommentText help = new CommentText(TimeLinePanel.this.getHelpText());
			help.addStyleName("no-padding");
			addComponent(help);
		}

		@Override
		protected Marker createMarker() {
			Marker marker = super.createMarker();
			// Markers are switched on whatever the base marker's setting.
			marker.setEnabled(true);
			return marker;
		}
		
		@Override
		protected void customizeXAxis(XAxis axis) {
			configureAxis(axis);
		}

		@Override
		public TelemetryNavigationBar getControls() {
			return getTimeLineControls();
		}

		@Override
		protected TelemetryNavigationBar createControls() {
			return createTimeLineControls();
		}
	}

	@SuppressWarnings("serial")
	private class TimeLineTelemetryNavigationBar extends TelemetryNavigationBar {

		private Button closeButton;
		
		private TimeLineTelemetryNavigationBar(TelemetryDisplay display) {
			super(display);
		}

		public void setCloseVisible(boolean visible) {
			closeButton.setVisible(visible);
		}
		
		@Override
		protected void configure() {
			super.configure();
			// Also creates the outer panel's infoLabel, because this configure is where the
			// timeline bar's controls are built.
			closeButton = new SmallLinkButton("[close]", this::onCloseClicked);
			infoLabel = new Label("", ContentMode.HTML);
			infoLabel.addStyleName("truncated-label");
		}
		
		@Override
		protected int getPreferredWidth() {
			return 800;
		}

		@Override
		protected int getZoomLimit() {
			return 520;
		}

		@Override
		protected void addControls(NavigationBarSection section) {
			super.addControls(section);
			section.addComponentTo(closeButton);
		}
		
		@Override
		protected void updateTimeRangeLayout(NavigationBarSection section, boolean showTimeRange) {
			// With the time range shown, the section expands and gets a fixed width; without it, a
			// "Time line of" label comes before the base content. infoLabel is appended last in
			// both cases.
			if (showTimeRange) {
				section.expand();
				section.fixWidth();
			} else {
				section.addComponentTo(new Label("Time line of"));
			}
			super.updateTimeRangeLayout(section, showTimeRange);
			section.addAligned(infoLabel, Alignment.MIDDLE_LEFT);
		}

		@Override
		public boolean shouldShowSection(NavigationBarSection section) {
			return false;
		}

		@Override
		protected boolean isTelemetryLabelShown() {
			return false;
		}
		
		@Override
		protected void setTimeRangeVisible(boolean visible) {
			super.setTimeRangeVisible(visible);
			if (visible) {
				// Showing the time range clears any message left by showMessage.
				infoLabel.setValue("");
			}
		}
		
		@Override
		protected void onIntervalChanged(TelemetryInterval interval) {
			super.onIntervalChanged(interval);
			// On a trial license, intervals ordered after THREE_DAYS raise a warning, but the
			// interval change itself still goes through.
			if (TorrenexApplication.getInstance().isTrialLicense() && interval.ordinal() > TelemetryInterval.THREE_DAYS.ordinal()) {
				Notification.show("With the free development license, torrenex only shows data from the last 24 hours", Notification.Type.WARNING_MESSAGE);
			}
		}
		
		@Override
		protected boolean isZoomAllowed() {
			return false;
		}
		
		private void onCloseClicked(Button.ClickEvent event) {
			hideDetails();
		}
	}
	
	protected void showMessage(String message) {
		// The message is wrapped in bold HTML. The window is then moved to the host's current
		// time, which also reloads the data.
		infoLabel.setValue("<b>" + message + "</b>");
		onTimeChanged(host.getCurrentEndTime());
	}
	
	protected T getHost() {
		return host;
	}

	public void scrollToCurrent() {
		TelemetryNavigationBar bar = content.getTimeLineControls();
		// A fixed window is reset; any other window scrolls only when the current end time lies
		// outside it. Example: with end 10000, extent 3600 and step 0, an end time of 5000 moves
		// the window end to 5000, 12000 moves it to 15600, and 8000 leaves it in place.
		if (isFixedWindow()) {
			bar.resetWindow();
		} else {
			long end = bar.getEndTime();
			long intervalLength = bar.getInterval().getTimeExtent();
			long windowStart = end - intervalLength;
			long endTime = ((TimeLineHost) getHost()).getCurrentEndTime();
			if (endTime < windowStart) {
				moveWindow(endTime + getScrollStep());
			} else if (endTime >= end) {
				moveWindow(endTime + intervalLength - getScrollStep());
			}
		}
	}

	/**
	 * The defaults give a sliding window with a scroll step of 0.
	 */
	protected boolean isFixedWindow() {
		return false;
	}

	protected long getScrollStep() {
		return 0;
	}
	
	private void moveWindow(long endTime) {
		TelemetryNavigationBar bar = content.getTimeLineControls();
		bar.moveTo(endTime);
		bar.refreshWindow();
	}

	protected void hideDetails() {
		host.hideDetailPanel();
	}

	protected void configureAxis(XAxis axis) {
	}

	protected String getHelpText() {
		return "Click on data points to show the corresponding " + getItemName() + " above";
	}


	protected void setSelectable(boolean selectable) {
		// A selectable panel shows the [close] link in its bar.
		content.getTimeLineControls().setCloseVisible(selectable);
	}

	@Override
	public TelemetryInterval getInitialInterval() {
		return getDefaultInterval();
	}
}
