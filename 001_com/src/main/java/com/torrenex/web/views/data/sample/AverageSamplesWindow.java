/*
 * Dialog that loads a histogram of recorded sample counts for the sampling view's cursor, draws it
 * as a column chart, and lets the user choose a time range by dragging or clicking. Each range
 * change goes through applyRange, which stores startTime and endTime, marks the range with a green
 * band, sums the sample counts inside it into the label and loads the call tree for that range
 * into the SampleTabsView. onSampleChanged adds the stored range to export parameters, and OK only
 * closes the dialog when the histogram had entries.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleHistogramData.Entry;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.ChartClickEvent;
import com.vaadin.addon.charts.ChartSelectionListener;
import com.vaadin.addon.charts.model.Axis;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartModel;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.PlotBand;
import com.vaadin.addon.charts.model.PlotOptionsColumn;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.server.Page;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * Window to show average samples
 */
public class AverageSamplesWindow extends ButtonDialog implements SampleViewHost {

	private MethodSamplingView samplingView;

	private SampleTabsView histogramControl;

	private Chart chart;

	/**
	 * Selects full size rather than 80 percent in getDefaultWidth and getDefaultHeight.
	 */
	private boolean compact;

	private SampleHistogramData histogram;

	private Label averageLabel;

	/**
	 * False when the histogram had no entries; onOk then shows a warning instead of closing.
	 */
	private boolean hasSamples;

	/**
	 * Current range bounds, written only by applyRange and read by the click listener and
	 * onSampleChanged.
	 */
	private Date startTime;

	private Date endTime;

	public AverageSamplesWindow(MethodSamplingView samplingView, boolean compact) {
		this.samplingView = samplingView;
		this.compact = compact;
		initWindow();
	}

	@Override
	public ViewEnvironment getViewEnvironment() {
		return samplingView.getViewEnvironment();
	}

	@Override
	public void onSampleChanged(ExportSource exportSource) {
		// add root transaction params
		samplingView.addTransactionParams(exportSource);

		// add start/end time
		exportSource.addParameter("startTime", startTime);
		exportSource.addParameter("endTime", endTime);
	}

	@Override
	protected void buildContent(VerticalLayout layout) {
		layout.setSpacing(true);

		// The label and tab view must exist before createChart, because building the chart calls
		// applyRange, which writes to both.
		averageLabel = new Label();
		averageLabel.addStyleName("value-label");
		histogramControl = new SampleTabsView(this, true);
		chart = createChart();

		HorizontalLayout buttonLayout = new HorizontalLayout();
		UiUtils.addCenteredLabel(new Label("Number of averaged samples:"), buttonLayout);
		UiUtils.addCentered(averageLabel, buttonLayout);
		UiUtils.addCentered(histogramControl.getRecorder().createButton(), buttonLayout);
		layout.addComponent(buttonLayout);
		layout.addComponent(histogramControl);
		// Below 600 pixels of window height the tab view gets a fixed 300px height; otherwise the
		// layout fills the dialog and the tab view takes the spare height.
		if (isSmallScreen()) {
			histogramControl.setHeightUndefined();
			histogramControl.setHeight("300px");
		} else {
			layout.setHeightFull();
			layout.setExpandRatio(histogramControl, 1.0F);
		}
		layout.addComponent(chart);
	}

	@Override
	protected void configureButtons(ButtonBar buttonBar) {
		super.configureButtons(buttonBar);
		buttonBar.setCancelVisible(false);
	}

	private Chart createChart() {
		CustomChart chart = new CustomChart(ChartType.COLUMN);
		chart.setHeight("120px");
		chart.setWidthFull();
		// Dragging across the X axis selects that range, with client times converted to server
		// dates first.
		chart.addChartSelectionListener((ChartSelectionListener & Serializable) event -> {
			redrawChart(CustomChart.getClientToServerDate(event.getSelectionStart().longValue()),
					CustomChart.getClientToServerDate(event.getSelectionEnd().longValue()), chart);
		});
		chart.addSerializableChartClickListener(new CustomChart.SerializableChartClickListener() {

			// True after a click has set only the start, so the next later click closes the range
			// there.
			private boolean rangeOpen = false;

			@Override
			public void onClick(ChartClickEvent event) {
				Date clickDate = CustomChart.getClientToServerDate((long) event.getxAxisValue());
				Date start, end;
				// With a closed range of 10:00 to 12:00, a click at 9:00 gives 9:00 to 12:00 and
				// opens the range; a next click at 11:00 gives 9:00 to 11:00 and closes it, while
				// a click at 8:00 instead gives 8:00 to 9:00 and keeps it open. A click at or
				// after the end of a closed range moves the end and leaves the range closed.
				if (rangeOpen) {
					if (clickDate.after(startTime)) {
						start = startTime;
						end = clickDate;
						rangeOpen = false;
					} else {
						start = clickDate;
						end = startTime;
					}
				} else {
					if (clickDate.before(endTime)) {
						start = clickDate;
						end = endTime;
						rangeOpen = true;
					} else {
						start = startTime;
						end = clickDate;
					}
				}

				redrawChart(start, end, chart);
			}

		});

		try {
			histogram = TorrenexApplication.getInstance().getRemoteService().getSampleHistogram(samplingView.getCursor());
			List<Entry> entries = histogram.getEntries();
			// Without entries no configuration is drawn, so the chart stays empty and applyRange
			// is never called.
			hasSamples = entries.size() > 0;
			if (hasSamples) {
				Configuration config = createConfiguration(entries);
				config.addSeries(createSeries(entries));
				chart.drawChart(config);
			}
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}

		return chart;
	}

	private void redrawChart(Date start, Date end, Chart chart) {
		applyRange(start, end, chart.getConfiguration());
		chart.drawChart();
	}

	private Configuration createConfiguration(List<Entry> entries) {
		Configuration config = new Configuration();
		ChartModel model = config.getChart();
		model.setZoomType(ZoomType.X);
		model.setReflow(false);
		model.setBorderWidth(0);

		config.getTitle().setText("");

		XAxis xAxis = config.getxAxis();
		xAxis.setType(AxisType.DATETIME);
		xAxis.setShowLastLabel(true);
		// The X axis cannot be zoomed below five days (432000000 ms) and ends at the current time.
		xAxis.setMinRange(432000000L);
		xAxis.setMax(new Date());
		xAxis.setTitle(new AxisTitle(""));

		// start with one full day, end more to the right
		Date end = new Date(entries.get(entries.size() - 1).getEndTime() + 3600000L);
		applyRange(new Date(end.getTime() - 86400000L), end, config);

		Axis yAxis = config.getyAxis();
		yAxis.setTitle("");
		// always show at least 2 samples in the y-axis
		int max = 2;
		for (Entry entry : entries) {
			max = Math.max(max, entry.getSampleCount());
		}
		if (max % 2 != 0) {
			max++;
		}
		yAxis.setMax(max);
		yAxis.setTickInterval(max / 2);

		config.getTooltip().setEnabled(false);
		config.getLegend().setEnabled(false);

		config.getCredits().setEnabled(false);

		// disable mouse interactions for the bars
		PlotOptionsColumn plotOptionsColumn = new PlotOptionsColumn();
		plotOptionsColumn.setShadow(false);
		plotOptionsColumn.setEnableMouseTracking(false);
		plotOptionsColumn.setAnimation(false);
		plotOptionsColumn.setGroupPadding(0);
		plotOptionsColumn.setPointPadding(0);
		plotOptionsColumn.setBorderWidth(0);
		// Each column is drawn one hour wide with zero padding, so columns one hour apart touch.
		plotOptionsColumn.setPointRange(3600000);

		config.setPlotOptions(plotOptionsColumn);
		return config;
	}

	private DataSeries createSeries(List<Entry> entries) {
		DataSeries series = new DataSeries();
		series.setPlotOptions(new PlotOptionsColumn());

		for (Entry entry : entries) {
			// Each point sits at the midpoint of its entry, so an entry from 10:00 to 11:00 is
			// plotted at 10:30.
			series.add(CustomChart.createDataSeriesItem(
					entry.getStartTime() + (entry.getEndTime() - entry.getStartTime()) / 2,
					entry.getSampleCount()));
		}

		return series;
	}

	private void applyRange(Date start, Date end, Configuration config) {
		startTime = start;
		endTime = end;

		PlotBand plotBand = new PlotBand();
		plotBand.setColor(new SolidColor(0, 255, 0, 0.2));
		CustomChart.setFrom(plotBand, start);
		CustomChart.setTo(plotBand, end);
		config.getxAxis().setPlotBands(plotBand);

		int count = 0;
		for (Entry entry : histogram.getEntries()) {
			// Only entries strictly inside the range are counted: for a range of 10:00 to 12:00,
			// an entry from 10:00 to 11:00 is left out because its start is not later than 10:00,
			// and so is one from 11:30 to 12:30.
			if (entry.getStartTime() > start.getTime() && entry.getEndTime() < end.getTime()) {
				count += entry.getSampleCount();
			}
		}
		averageLabel.setValue(String.valueOf(count));

		try {
			// The call tree for the same range is fetched from the server on every range change
			// and replaces what the tab view shows.
			CallTreeNode root = TorrenexApplication.getInstance().getRemoteService().getSampleRange(samplingView.getCursor(),
					start.getTime(), end.getTime());
			histogramControl.showSamples(root, true);
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	@Override
	protected String getTitle() {
		return "Average Multiple Samples";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("sum.svg", "Show the average of a time range of recorded samples",
				"Select a time range in the time series graph below to show the average of multiple samples.");
	}

	@Override
	protected String getDefaultWidth() {
		return UiUtils.getResponsiveWidth(compact ? 100 : 80);
	}

	@Override
	protected String getDefaultHeight() {
		// Small screens get a null height, and the application's small-screenshot mode a fixed
		// 80em.
		if (isSmallScreen()) {
			return null;
		}
		if (TorrenexApplication.getInstance().isSmallScreenShot()) {
			return "80em";
		}
		return UiUtils.getResponsiveHeight(compact ? 100 : 80);
	}

	@Override
	public void onOk() {
		if (hasSamples) {
			super.onOk();
		} else {
			Notification
					.show("No samples have been recorded for the selected transaction",
							Notification.Type.WARNING_MESSAGE);
		}
	}

	/**
	 * @return true if the browser window is lower than 600 pixels
	 */
	private boolean isSmallScreen() {
		return Page.getCurrent().getBrowserWindowHeight() < 600;
	}

}
