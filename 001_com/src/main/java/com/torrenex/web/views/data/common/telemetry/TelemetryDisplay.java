/*
 * Shows telemetry for the node selected in the navigation bar, either as a Vaadin line chart or as
 * a stacked-area chart, or as an info message when there is no data or the interval exceeds the
 * trial license limit. setTelemetryData stores the data, refreshes the bar and chooses what to
 * show. redrawChart rebuilds a full Configuration through configureChart, which adds the axes,
 * builds the series in addSeries and applies a Y range. Legend clicks, the context menu and
 * redraws share state: hiddenSeries, currentRange, frozenRange and contextDate. controls must be
 * assigned before the chart and the context menu are built, because their callbacks read it.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.torrenex.util.Direction;
import com.torrenex.util.TimeSlot;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.ChartThemes;
import com.torrenex.web.common.CustomContextMenu;
import com.torrenex.web.common.ThemeColors;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.common.timeline.InfoView;
import com.vaadin.addon.charts.ChartClickEvent;
import com.vaadin.addon.charts.ChartOptions;
import com.vaadin.addon.charts.LegendItemClickEvent;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.AbstractPlotOptions;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartModel;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolEnum;
import com.vaadin.addon.charts.model.PlotOptionsArea;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.Stacking;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.Notification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * createControls, customizeXAxis and createMarker are protected hooks. createControls runs inside
 * the constructor, so an override runs before any subclass fields are initialised.
 */
public class TelemetryDisplay extends CompactLayout {
	private static final int DEFAULT_COUNT = 5;

	private TelemetryData data;

	private TelemetryChartView container;

	private TelemetryNavigationBar controls;

	private AttachingContainer contentPanel;
	private InfoView noDataMessage;
	private InfoView devLicenseMessage;

	private CustomChart chart;

	/**
	 * Non-null only while "Freeze Y-axis" is checked. While it is set, applyYRange uses it in
	 * place of each newly computed range.
	 */
	private ValueRange frozenRange;

	/**
	 * Range computed on the last redraw. applyYRange uses it to tell a redraw from a first draw,
	 * and addSeries falls back to its max when no visible series has data.
	 */
	private ValueRange currentRange;

	/**
	 * Series names toggled off through the legend. It survives redraws, so a hidden series stays
	 * hidden. It is keyed by description, so series that share a description toggle together.
	 */
	private Set<String> hiddenSeries = new HashSet<>();

	/**
	 * Timestamp nearest to where the context menu was last opened, or null when no data point lies
	 * within twice the current granularity. The custom action items read it.
	 */
	private Date contextDate;

	private MenuItem zoomInItem;

	private MenuItem zoomOutItem;

	/**
	 * Replaced on every configureChart. The delayed setExtremes task reads this field when it
	 * runs, so it acts on whatever axis is current at that moment.
	 */
	private YAxis yAxis;

	private MenuItem logarithmicItem;

	public TelemetryDisplay(TelemetryChartView container) {
		this.container = container;
		contentPanel = new AttachingContainer();
		controls = createControls();
		chart = new CustomChart() {
			@Override
			public void backwardButtonPressed(boolean ctrl) {
				controls.updateTimeRangeLayout(Direction.PREVIOUS, ctrl);
			}

			@Override
			public void forwardButtonPressed(boolean ctrl) {
				controls.updateTimeRangeLayout(Direction.NEXT, ctrl);
			}

			@Override
			public void translatedValue(double value) {
				// Chart x values are in client time and are converted before being compared with
				// the server timestamps in data.
				long time = clientToServerTime((long)value);
				contextDate = findNearestDate(time);
			}

			@Override
			protected void doubleClicked(ChartClickEvent event) {
				// Double-click zooms one level in at the clicked time, or tells the user when no
				// further zoom is possible.
				Date time = new Date(clientToServerTime((long)event.getxAxisValue()));
				if (controls.isZoomInEnabled()) {
					controls.zoomInAt(time);
				} else {
					Notification.show("Already at highest zoom level");
				}
			}
		};
		chart.setSizeFull();
		chart.addSerializablePointClickListener((PointClickEvent event) -> {
			container.onPointClick(new Date(toServerTime((long)event.getX())), event);
		});
		// The menu is attached to chart, so it must be set up after chart exists.
		setupContextMenu();
		setSizeFull();
		layoutChildren();
		chart.addSerializableChartClickListener((ChartClickEvent event) -> {
			Date date = new Date(toServerTime((long)event.getxAxisValue()));
			container.onDateClick(date);
		});
		chart.addSerializableLegendItemClickListener((LegendItemClickEvent event) -> {
			String name = event.getSeries().getName();
			// remove returns false when the name was absent, so one statement toggles membership.
			if (!hiddenSeries.remove(name)) {
				hiddenSeries.add(name);
			}
			// A redraw applies the visible flag and recomputes the Y range without the hidden
			// series.
			redrawChart();
		});
		chart.setSeriesVisibilityTogglingDisabled(false);
	}

	public CustomChart getChart() {
		return chart;
	}

	/**
	 * True when some timestamp that has at least one non-missing value for the selected node lies
	 * strictly less than distance milliseconds from time.
	 */
	public boolean hasDataNear(Date time, long distance) {
		return findClosestDate(time.getTime(), distance) != null;
	}

	private Date findNearestDate(long time) {
		// The search window is twice the current granularity; a one-minute granularity gives
		// 120000 ms.
		return findClosestDate(time, 2 * currentExtent().getDurationMillis());
	}

	/**
	 * Linear scan that needs data and a selected node. Both comparisons are strict, so on a tie
	 * the earlier timestamp wins. Example: timestamps 1000, 2000, 3000, target 2400, maxDistance
	 * 1000 gives 2000. The result is null when nothing is in range.
	 */
	private Date findClosestDate(long targetTime, long maxDistance) {
		long closest = 0;
		long distance = Long.MAX_VALUE;
		TelemetryNode node = controls.getSelectedNode();
		long[] times = data.getTimestamps();
		int index = 0;
		for (long time : times) {
			if (hasDataAt(node, index++)) {
				long newDistance = Math.abs(time - targetTime);
				if (newDistance < distance && newDistance < maxDistance) {
					closest = time;
					distance = newDistance;
				}
			}
		}
		if (distance < Long.MAX_VALUE) {
			return new Date(closest);
		}
		return null;
	}

	/**
	 * Long.MIN_VALUE marks a missing sample in the raw arrays, and a null sub-series array is
	 * skipped. index must be within each array's bounds.
	 */
	private boolean hasDataAt(TelemetryNode node, int index) {
		for (TelemetryNode.Data nodeData : node.getData()) {
			long[] data = nodeData.getData();
			if (data != null && data[index] > Long.MIN_VALUE) {
				return true;
			}
		}
		return false;
	}

	private void setupContextMenu() {
		CustomContextMenu ctx = new CustomContextMenu(chart, true);
		// The handler reads the item's checked state to decide whether to freeze or release.
		makeCheckable(ctx.addItem("Freeze Y-axis", IconSet.EMPTY, this::toggleFreezeYAxis));
		// Offered only for zoomable views; otherwise logarithmicItem stays null and isLogarithmic
		// is false.
		if (container.isZoomable()) {
			logarithmicItem = makeCheckable(ctx.addItem("Logarithmic Y-axis", IconSet.EMPTY, item -> redrawChart()));
		}
		ctx.addSeparator();
		// Both zoom items act at the last context-click position. setTelemetryData refreshes their
		// enabled state.
		zoomInItem = ctx.addItem("Zoom in here", IconSet.ZOOMIN, item -> controls.zoomInAt(chart.getLastContextClickDate()));
		zoomOutItem = ctx.addItem("Zoom out here", IconSet.ZOOMOUT, item -> controls.zoomOutAt(chart.getLastContextClickDate()));
		List<TelemetryAction> actions = container.getActions();
		// A null entry in the action list becomes a separator.
		if (actions != null) {
			ctx.addSeparator();
			for (TelemetryAction action : actions) {
				if (action != null) {
					ctx.addItem(action.toString(), IconSet.EMPTY, item -> {
						if (contextDate == null) {
							Notification.show("Please perform this action near a data point", Notification.Type.WARNING_MESSAGE);
						} else {
							// Falls back to a one-minute interval when no data has been loaded
							// yet.
							action.handle(contextDate, data == null ? TimeSlot.Interval2.MINUTE : data.getDataInterval());
						}
					});
				} else {
					ctx.addSeparator();
				}
			}
		}
		// Converts the click position to a chart value as the menu opens, so contextDate is
		// updated before the user picks an action.
		ctx.addOpenListener((CustomContextMenu.SerializableContextMenuOpenListener) (event) -> {
			chart.translateXToValue(event.getContextClickEvent().getRelativeX());
		});
	}

	private MenuItem makeCheckable(MenuItem item) {
		item.setCheckable(true);
		return item;
	}

	/**
	 * Checking the item freezes the range last drawn. Unchecking it clears the freeze and
	 * reapplies that range.
	 */
	private void toggleFreezeYAxis(MenuItem item) {
		if (item.isChecked()) {
			frozenRange = currentRange;
		} else {
			frozenRange = null;
			applyYRange(currentRange);
		}
	}

	protected void layoutChildren() {
		addComponent(controls);
		addComponent(contentPanel);
		setExpandRatio(contentPanel, 1);
	}

	protected TelemetryNavigationBar createControls() {
		return new TelemetryNavigationBar(this);
	}

	/**
	 * data must be non-null. controls receives the data first, because the checks below read its
	 * interval and latest-data state. The zoom items are updated whichever branch runs.
	 */
	public void setTelemetryData(TelemetryData data) {
		this.data = data;
		controls.setData(data);
		controls.updateSelection();
		chart.setBackwardEnabled(!data.isNoPreviousData());
		chart.setForwardEnabled(!controls.isAtLatestData());
		// Compares enum ordinals, so it depends on the declaration order of TelemetryInterval.
		if (TorrenexApplication.getInstance().isTrialLicense() && controls.getInterval().ordinal() > TelemetryInterval.THREE_HOURS.ordinal()) {
			// Both message views are created lazily and reused on later calls.
			if (devLicenseMessage == null) {
				devLicenseMessage = new InfoView("With the free development license, torrenex only shows data from the last 24 hours");
			}
			contentPanel.setContent(devLicenseMessage);
			controls.setControlsEnabled(false);
		} else if (data.isNoPreviousData()) {
			if (noDataMessage == null) {
				noDataMessage = new InfoView(container.getTitle());
			}
			contentPanel.setContent(noDataMessage);
			controls.setControlsEnabled(false);
		} else {
			controls.setControlsEnabled(true);
			redrawChart();
			if (data.isDevMode()) {
				Notification.show("With the free development license, torrenex only shows data from the last 24 hours", Notification.Type.WARNING_MESSAGE);
			}
		}
		zoomInItem.setEnabled(controls.isZoomInEnabled());
		zoomOutItem.setEnabled(controls.isZoomOutEnabled());
	}

	/**
	 * Does nothing without a selected node. Each call builds a fresh Configuration, which drops
	 * earlier series and axes, and replaces any info message in the panel with the chart.
	 */
	public void redrawChart() {
		if (controls.getSelectedNode() == null) {
			return;
		}
		Configuration conf = new Configuration();
		ChartModel model = new ChartModel();
		model.setType(isStacked() ? ChartType.AREA : ChartType.LINE);
		conf.setChart(model);
		configureChart(conf);
		chart.drawChart(conf);
		contentPanel.setContent(chart);
	}

	public TelemetryChartView getContainer() {
		return container;
	}

	public TelemetryNavigationBar getControls() {
		return controls;
	}

	/**
	 * The unit scale is calculated before the unit label, the unit levels and the scaled data are
	 * read. With no telemetry unit the method returns early, leaving only the credits and the
	 * title set.
	 */
	private void configureChart(Configuration conf) {
		TelemetryNode node = controls.getSelectedNode();
		node.calculateUnitScale(TorrenexApplication.getInstance().getGlobalConfig().getFrequencyUnit());
		conf.getCredits().setEnabled(false);
		conf.getTitle().setText("");
		if (node.getTelemetryUnit() == null) {
			return;
		}
		configureAxes(conf, node.getUnitLabel(), node.getUnitLevels());
		yAxis = new YAxis();
		yAxis.setType(isLogarithmic() ? AxisType.LOGARITHMIC : AxisType.LINEAR);
		yAxis.setEndOnTick(true);
		yAxis.setMinPadding(0.05);
		yAxis.setMaxPadding(0.05);
		Labels labels = new Labels();
		if (!node.getUnitLabel().isEmpty()) {
			labels.setFormatter("function() {" +
				"return this.value + ' " + node.getUnitLabel() + "';" +
			"}");
		}
		yAxis.setLabels(labels);
		yAxis.setTitle(new AxisTitle(""));
		conf.addyAxis(yAxis);
		conf.setPlotOptions(createPlotOptions());
		// applyYRange must run before currentRange is overwritten. It uses the old value to choose
		// between an animated transition and an immediate range.
		ValueRange range = addSeries(conf);
		applyYRange(range);
		currentRange = range;
		Tooltip tooltip = conf.getTooltip();
		tooltip.setXDateFormat(getTooltipDateFormat());
	}

	private boolean isLogarithmic() {
		return logarithmicItem != null && logarithmicItem.isChecked();
	}

	/**
	 * There are three cases. A frozen range is applied as is. On a redraw the previous range is
	 * applied first, and after 100 ms setExtremes moves the axis to the new range with redraw and
	 * animation. On a first draw the new range is applied directly.
	 */
	private void applyYRange(ValueRange range) {
		if (frozenRange != null) {
			applyRangeImmediately(frozenRange);
		} else if (currentRange != null) {
			// delay for a while
			applyRangeImmediately(currentRange);
			TorrenexApplication.getInstance().runDelayed(100, () -> {
				yAxis.setExtremes(clampToLogRange(range.min), range.max, true, true);
			});
		} else {
			applyRangeImmediately(range);
		}
	}

	private void applyRangeImmediately(ValueRange range) {
		yAxis.setMin(clampToLogRange(range.min));
		yAxis.setMax(range.max);
	}

	/**
	 * For zoomable views the minimum is forced to 0 unless the axis is logarithmic and the minimum
	 * is positive, since a log axis cannot show 0. For example, linear 3.6 becomes 0 and
	 * logarithmic 3.6 stays 3.6. Other views keep min.
	 */
	private double clampToLogRange(double min) {
		if (container.isZoomable()) {
			return isLogarithmic() && min > 0 ? min : 0;
		}
		return min;
	}

	/**
	 * Prefers the theme's format for the data interval and otherwise uses the pattern of the
	 * current granularity.
	 */
	private String getTooltipDateFormat() {
		String formatForDataInterval = ChartThemes.getDateFormat(data.getDataInterval());
		if (formatForDataInterval != null) {
			return formatForDataInterval;
		}
		return currentExtent().getPattern();
	}

	private TelemetryGranularity currentExtent() {
		TelemetryInterval interval = controls.getInterval();
		return TelemetryGranularity.fromDuration(interval.getTimeExtent());
	}

	/**
	 * Animation is off. NORMAL stacking sums the area series on top of each other.
	 */
	private AbstractPlotOptions createPlotOptions() {
		if (isStacked()) {
			PlotOptionsArea options = new PlotOptionsArea();
			options.setStacking(Stacking.NORMAL);
			options.setAnimation(false);
			options.setMarker(createMarker());
			return options;
		} else {
			PlotOptionsLine options = new PlotOptionsLine();
			options.setAnimation(false);
			options.setMarker(createMarker());
			return options;
		}
	}

	protected Marker createMarker() {
		Marker marker = new Marker();
		marker.setSymbol(MarkerSymbolEnum.CIRCLE);
		return marker;
	}

	private boolean isStacked() {
		return controls.getSelectedNode().isStackedData();
	}

	/**
	 * The x axis spans exactly the interval's extent and ends at getEndTime; a one-hour extent
	 * ending at 12:00 shows 11:00 to 12:00. Two decimals are shown when the values are
	 * unit-scaled.
	 */
	private void configureAxes(Configuration conf, String unitLabel, int unitLevels) {
		XAxis xAxis = new XAxis();
		xAxis.setType(AxisType.DATETIME);
		long endTime = getEndTime();
		xAxis.setMin(new Date(endTime - controls.getInterval().getTimeExtent()));
		xAxis.setMax(new Date(endTime));
		customizeXAxis(xAxis);
		conf.addxAxis(xAxis);
		Tooltip tooltip = conf.getTooltip();
		if (unitLevels > 0) {
			tooltip.setValueDecimals(2);
		}
		if (!unitLabel.isEmpty()) {
			tooltip.setValueSuffix(" " + unitLabel);
		}
		// The shared tooltip lists every series at the hovered x.
		tooltip.setShared(true);
	}

	protected void customizeXAxis(XAxis xAxis) {
		// override
	}

	/**
	 * Views using the fixed palette truncate the end to a whole minute, so 12:34:56.789 becomes
	 * 12:34:00.000.
	 */
	private long getEndTime() {
		long endTime = controls.getEndTime();
		if (usesFixedPalette()) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(endTime);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}
		return endTime;
	}

	/**
	 * Builds one DataSeries per node data entry. Hidden or empty series are added without points
	 * and do not affect the range. The result falls back to the previous max, or to 10, when
	 * nothing has data. When visible data exists but is all zero, currentRange is cleared so the
	 * range is applied without a transition.
	 */
	private ValueRange addSeries(Configuration conf) {
		TelemetryNode node = controls.getSelectedNode();
		List<DataSeries> series = new ArrayList<>();
		long[] xValues = data.getTimestamps();
		int index = 0;
		double maxVal = 0;
		double minVal = 0;
		boolean isAnyData = false;
		boolean hasNonZeroData = false;
		for (TelemetryNode.Data nodeData : node.getData()) {
			DataSeries dataSeries = new DataSeries();
			dataSeries.setName(nodeData.getDescription());
			boolean visible = !hiddenSeries.contains(dataSeries.getName());
			styleSeries(dataSeries, nodeData.getSubId(), index, visible);
			series.add(dataSeries);
			List<BigDecimal> data = nodeData.getUnitScaledData();
			if (visible && containsValue(data)) {
				addDataPoints(dataSeries, xValues, data);
				isAnyData = true;
				hasNonZeroData |= hasNonZeroValue(data);
				ValueRange range = computeValueRange(data);
				double max = range.max;
				double min = range.min;
				// Stacked areas can reach the sum of the maxima, so stacked maxima of 11 and 22
				// give 33. The minimum is the first positive one found.
				if (isStacked()) {
					// add max values to account for all series
					maxVal += max;
					if (min > 0 && minVal == 0) {
						minVal = min;
					}
				} else {
					maxVal = Math.max(maxVal, max);
					if (min > 0) {
						minVal = minVal == 0 ? min : Math.min(minVal, min);
					}
				}
			}
			index++;
		}
		if (maxVal == 0) {
			maxVal = currentRange != null ? currentRange.max : 10;
		}
		if (isAnyData && !hasNonZeroData) {
			currentRange = null;
		}
		// add the data series in reverse order
		Collections.reverse(series);
		for (DataSeries dataSeries : series) {
			conf.addSeries(dataSeries);
		}
		return new ValueRange(minVal, maxVal);
	}

	/**
	 * Nulls are skipped. max starts at 0, so data with only negative values yields 0. min is the
	 * smallest positive value, or 0 if there is none. Values 5 and 20 give min 4.5 and max 22
	 * after the 10% padding.
	 */
	private ValueRange computeValueRange(List<BigDecimal> data) {
		BigDecimal maxVal = BigDecimal.ZERO;
		BigDecimal minVal = BigDecimal.ZERO;
		for (BigDecimal current : data) {
			if (current != null) {
				if (current.compareTo(maxVal) > 0) {
					maxVal = current;
				}
				if (current.doubleValue() > 0) {
					if (minVal.equals(BigDecimal.ZERO) || current.compareTo(minVal) < 0) {
						minVal = current;
					}
				}
			}
		}
		return new ValueRange(minVal.doubleValue() * 0.9, maxVal.doubleValue() * 1.1);
	}

	/**
	 * compareTo ignores scale, so 0.00 counts as zero.
	 */
	private boolean hasNonZeroValue(List<BigDecimal> data) {
		for (BigDecimal current : data) {
			if (current != null && current.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False for a null list or a list of nulls; such series receive no points.
	 */
	private boolean containsValue(List<BigDecimal> data) {
		if (data != null) {
			for (BigDecimal value : data) {
				if (value != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null color leaves the theme's default color in place.
	 */
	private void styleSeries(DataSeries series, String identifier, int index, boolean visible) {
		Color color = pickColor(identifier, index, isStacked());
		if (isStacked()) {
			PlotOptionsArea area = new PlotOptionsArea();
			area.setVisible(visible);
			if (color != null) {
				area.setColor(color);
			}
			series.setPlotOptions(area);
		} else {
			PlotOptionsLine line = new PlotOptionsLine();
			line.setVisible(visible);
			if (color != null) {
				line.setColor(color);
			}
			series.setPlotOptions(line);
		}
	}

	/**
	 * The fixed palette maps sub-ids n, s, v and e to status colors and returns null for any other
	 * id. Otherwise stacked series cycle through the theme colors while skipping entry 0: with 5
	 * colors, index 0 maps to 1, index 3 to 4 and index 4 to 1. Non-stacked series get null.
	 */
	private Color pickColor(String identifier, int index, boolean stacked) {
		if (usesFixedPalette()) {
			switch (identifier) {
			case "n":
				return ThemeColors.getNormalColor();
			case "s":
				return ThemeColors.getYellow();
			case "v":
				return ThemeColors.getVerySlowColor();
			case "e":
				return ThemeColors.getRed();
			}
		} else {
			if (stacked) {
				Color[] colors = ChartOptions.get(TorrenexApplication.getInstance()).getTheme().getColors();
				return colors[(index % (colors.length - 1)) + 1];
			}
		}
		return null;
	}

	private boolean usesFixedPalette() {
		return container.isTimeRangeVisible();
	}

	/**
	 * Skips timestamps whose local time does not advance past the last added point. When a gap
	 * exceeds five times the neighbouring spacing, two zero points are inserted so the line drops
	 * to zero. With timestamps 0, 60, 600, index 2 sees a normal spacing of 60 and a gap of 540 >
	 * 300, so zeros are added at 120 and 540.
	 */
	private void addDataPoints(DataSeries series, long[] xValues, List<BigDecimal> data) {
		int size = xValues.length;
		Date lastX = null;

		for (int x = 0; x < size; x++) {
			long xValue = xValues[x];
			Date xDate = new Date(xValue);
			if (lastX != null && !isAfterIgnoringZone(lastX, xDate)) {
				continue;
			}
			// At index 1 there is no earlier spacing, so the gap is compared with the following
			// one. With timestamps 0, 600, 660, 600 > 5 * 60, so zeros are added at 60 and 540.
			if (x == 1 && x < size - 1) {
				// check if the first gap is much longer than the next one
				long prevX = xValues[x - 1];
				long nextX = xValues[x + 1];
				long firstOff = xValue - prevX;
				long secondOff = nextX - xValue;
				if (firstOff > 5 * secondOff) {
					// add two zero points to mark the gap
					series.add(CustomChart.createDataSeriesItem(prevX + secondOff, 0));
					series.add(CustomChart.createDataSeriesItem(xValue - secondOff, 0));
				}

			} else if (x > 1) {
				long prevX = xValues[x - 1];
				long normalOff = prevX - xValues[x - 2];
				if (xValue - prevX > 5 * normalOff) {
					series.add(CustomChart.createDataSeriesItem(prevX + normalOff, 0));
					series.add(CustomChart.createDataSeriesItem(xValue - normalOff, 0));
				}
			}
			BigDecimal yValue = data.get(x);
			boolean stacked = isStacked();
			// The gap markers above are added even when this point's value is null and skipped.
			if (stacked && yValue == null) {
				// fill in nothing
				continue;
			}
			// In stacked mode a zero point 1 ms before or after a missing neighbour makes the area
			// drop at the edges of a gap instead of interpolating across it.
			if (stacked && x > 0 && data.get(x - 1) == null) {
				DataSeriesItem alignmentItem = CustomChart.createDataSeriesItem(xValue - 1, 0);
				series.add(alignmentItem);
			}
			DataSeriesItem item = CustomChart.createDataSeriesItem(xDate, yValue);
			series.add(item);
			// Each real data item, but not the inserted zero points, is passed to the container.
			container.onItemClick(item);
			lastX = xDate;
			if (stacked && x < size - 1 && data.get(x + 1) == null) {
				DataSeriesItem alignmentItem = CustomChart.createDataSeriesItem(xValue + 1, 0);
				series.add(alignmentItem);
			}
		}
	}

	/**
	 * Copies lastX's DST offset onto the candidate before comparing, so the two are compared as
	 * local wall-clock times. In the hour repeated when daylight saving ends, the later instants
	 * therefore do not count as after.
	 */
	private boolean isAfterIgnoringZone(Date lastX, Date xDate) {
		Calendar lastXCal = Calendar.getInstance();
		lastXCal.setTime(lastX);
		Calendar testCal = Calendar.getInstance();
		testCal.setTime(xDate);
		testCal.set(Calendar.DST_OFFSET, lastXCal.get(Calendar.DST_OFFSET));
		return testCal.after(lastXCal);
	}

	public long toServerTime(long clientTime) {
		return CustomChart.clientToServerTime(clientTime);
	}

	/**
	 * Immutable pair. A min of 0 means that no positive value was found.
	 */
	private static class ValueRange {
		private final double min;
		private final double max;

		public ValueRange(double min, double max) {
			this.min = min;
			this.max = max;
		}
	}

}
