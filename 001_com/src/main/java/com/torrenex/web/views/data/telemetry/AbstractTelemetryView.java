/*
 * Base for single-telemetry chart views. It hosts a TelemetryDisplay whose navigation bar supplies
 * the interval, end time, live flag and selected node, and each load passes that interval and end
 * time to the subclass's loadData. The last loaded TelemetryData is kept in data and shared by the
 * chart, the export button and the point context menu. Subclasses must call init before the view
 * is used, because telemetryPanel is created there and the other methods read it.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.base.TimeRangeInterval;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.report.TelemetryExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.util.TimeSlot.Interval2;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.telemetry.TelemetryChartView;
import com.torrenex.web.views.data.common.telemetry.TelemetryNavigationBar;
import com.torrenex.web.views.data.common.telemetry.TelemetryDisplay;
import com.torrenex.web.views.data.common.telemetry.TelemetryAction;
import com.torrenex.web.views.data.common.telemetry.TelemetryActions;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.contextmenu.ContextMenu;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public abstract class AbstractTelemetryView extends DataView implements ThemeAware, TelemetryChartView {

	private TelemetryDisplay telemetryPanel;
	/**
	 * Null before the first load.
	 */
	private TelemetryData data;

	protected AbstractTelemetryView(String title, DataViewContext context) {
		super(title, context);
	}

	protected abstract TelemetryData loadData(TelemetryInterval interval, long time) throws RemoteException;

	protected void init() {
		telemetryPanel = new TelemetryDisplay(this);
		VerticalLayout content = new VerticalLayout();
		content.setSizeFull();
		content.addStyleName("small-margin");
		content.setSpacing(false);
		content.addComponent(telemetryPanel);
		content.setExpandRatio(telemetryPanel, 1.0f);
		setContent(content);

		// Registers this view so themeChanged is called when the application theme changes.
		TorrenexApplication.getInstance().addThemeListener(this);
	}

	@Override
	public void themeChanged() {
		if (isAttached()) {
			telemetryPanel.redrawChart();
		}
	}

	@Override
	public void updateData() {
		// The loaded data is stored so that export and the point context menu can use the same
		// snapshot. It is null after a connection error, which leaves the display as it was.
		data = fetchData();
		if (data != null) {
			telemetryPanel.setTelemetryData(data);
		}
	}

	@Override
	public Collection<TelemetryInterval> getIntervals() {
		return EnumSet.allOf(TelemetryInterval.class);
	}

	public TelemetryInterval getDefaultInterval() {
		return TelemetryInterval.TEN_MINUTES;
	}

	@Override
	public ExportButton createExportHandler() {
		return new ExportButton(getViewEnvironment()) {

			@Override
			protected ExportSource createExporter() {
				// This uses the data from the last updateData() call or live refresh; if that call
				// failed, the export contains no data.
				return new TelemetryExporter(data == null ? null : data.getTimestamps(), getRootNode());
			}

			@Override
			protected String getFileName() {
				// For example, a name of "Heap/Used Size" gives the file name "heap_used_size".
				return getName().replace('/', '_').replace(' ', '_').toLowerCase();
			}

			@Override
			protected void addParameters(ExportSource exporter) {
				super.addParameters(exporter);
				TelemetryNavigationBar navigationBar = telemetryPanel.getControls();
				// These values are read from the navigation bar at export time, not from the
				// stored data snapshot.
				exporter.addParameter("interval", navigationBar.getInterval().getTimeExtent());
				exporter.addParameter("endTime", new Date(navigationBar.getEndTime()));
			}
		};
	}

	public TelemetryNode getRootNode() {
		return telemetryPanel.getControls().getSelectedNode();
	}

	@Override
	public boolean isZoomable() {
		return true;
	}

	@Override
	public void onPointClick(final Date date, PointClickEvent event) {
		final List<TelemetryAction> actions = getActions();
		if (actions != null) {
			ContextMenu contextMenu = new ContextMenu(telemetryPanel.getChart(), false);
			for (final TelemetryAction action : actions) {
				// Each non-null action becomes one menu item; null entries, such as the one
				// ProbeTelemetryView adds, produce no item.
				if (action != null) {
					// The handler reads data when the item is clicked, not when the menu opens;
					// with no loaded data it falls back to Interval2.MINUTE.
					contextMenu.addItem(action.toString(), IconSet.EMPTY, item -> action.handle(date, data == null ? Interval2.MINUTE : data.getDataInterval()));
				}
			}
			contextMenu.open(event.getAbsoluteX(), event.getAbsoluteY());
		}
	}

	@Override
	public void onDateClick(Date date) {
	}

	@Override
	public void onItemClick(DataSeriesItem point) {
	}

	@Override
	public String getTitle() {
		return "There is no previously recorded data. Please try to switch to a wider time range.";
	}

	@Override
	public List<TelemetryAction> getActions() {
		ArrayList<TelemetryAction> result = new ArrayList<TelemetryAction>();
		addMenuItems(result);
		return result;
	}

	/**
	 * Hook for subclasses: they add their own actions and then call super to append the shared
	 * telemetry actions, as ProbeTelemetryView does.
	 */
	protected void addMenuItems(List<TelemetryAction> items) {
		TelemetryActions.addActions(items, this);
	}

	@Override
	public void refreshTriggered() {
		super.refreshTriggered();
		// Only live mode reloads on refresh; otherwise nothing is done beyond the superclass
		// refresh.
		if (telemetryPanel.getControls().isLive()) {
			TelemetryData telemetryData = fetchData();
			long[] timestamps = telemetryData != null ? telemetryData.getTimestamps() : null;
			// Unlike updateData, an empty result is also ignored here, so a refresh that fails or
			// returns no timestamps keeps both the chart and the export snapshot unchanged.
			if (timestamps != null && timestamps.length > 0) {
				data = telemetryData;
				telemetryPanel.setTelemetryData(telemetryData);
			}
		}
	}

	@Override
	protected boolean isDifferentialUpdate() {
		return true;
	}

	@Override
	public void select() {
		super.select();
		telemetryPanel.getControls().updateSelection();
	}

	/**
	 * Loads for the interval and end time currently set in the navigation bar. A RemoteException
	 * is shown as a connection error and turned into null, so callers test for null instead of
	 * catching.
	 */
	private TelemetryData fetchData() {
		TelemetryNavigationBar navigationBar = telemetryPanel.getControls();
		long contextDate = navigationBar.getEndTime();
		try {
			return loadData(navigationBar.getInterval(), contextDate);
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
			return null;
		}
	}

	public void setRange(SparkLineRange range) {
		// The range must reach the controls first, because updateData reads the interval and end
		// time from them.
		telemetryPanel.getControls().applyRange(range);
		updateData();
	}

	public void selectTreeNode(String identifier) {
		telemetryPanel.getControls().selectBySubId(identifier);
	}

	@Override
	public TelemetryInterval getInitialInterval() {
		// Ten minutes unless a subclass overrides getDefaultInterval.
		return getDefaultInterval();
	}

}
