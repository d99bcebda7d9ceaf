/*
 * Draws a transaction interval chart in two modes. With no tree selected it shows the host's
 * general telemetry. After select it shows the time line of one tree item for one value type.
 * selectedTree decides the mode for each override: data source, markers, the highlighted plot
 * band, interval start and click handling. select and loadTelemetry switch modes, and each redraws
 * via onTimeChanged.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.common.ThemeColors;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.views.data.common.transaction.TransactionIntervalChart;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.PlotBand;
import com.vaadin.addon.charts.model.XAxis;

import java.rmi.RemoteException;
import java.util.Date;

public class TransactionTreeChart extends TransactionIntervalChart<AbstractTransactionView<?>> {
	/**
	 * When null, the chart is in general-telemetry mode. When non-null, it holds the item whose
	 * values valueType selects.
	 */
	private TransactionTreeItem selectedTree;
	private TransactionTreeValueType valueType;

	public TransactionTreeChart(AbstractTransactionView view) {
		super(view);
	}

	@Override
	protected TelemetryData fetchTelemetry(VM vm, long beginTime, long endTime) throws RemoteException {
		if (selectedTree != null) {
			// Per-tree data comes from the host at the tree-timeline granularity of the current
			// interval, using the given time range.
			return getHost().getTelemetryData(vm, beginTime, endTime, selectedTree, valueType, getInterval().getTransactionTreeTimeLineInterval());
		} else {
			// General mode ignores beginTime and asks the telemetry service for the host's current
			// telemetry up to endTime.
			return getTelemetryService().getTelemetry(vm, getHost().getTelemetry(), getInterval(), endTime);
		}
	}

	@Override
	protected boolean isMarkerEnabled() {
		return selectedTree != null;
	}

	@Override
	public boolean isTimeRangeVisible() {
		return Telemetry.isTransactionsTelemetry(getHost().getTelemetry());
	}

	@Override
	protected void hideDetails() {
		// The chart goes back to general telemetry only when a tree time line is on display.
		// Otherwise there is nothing to hide.
		if (selectedTree != null) {
			loadTelemetry();
		}
	}

	@Override
	protected void configureAxis(XAxis axis) {
		super.configureAxis(axis);
		if (selectedTree == null) {
			// In general mode a blue band marks the window of the selected interval's extent that
			// ends at the host's current end time. For example, an end of 10,000 with an extent of
			// 1,000 shades 9,000 to 10,000.
			PlotBand selectBand = new PlotBand();
			selectBand.setColor(ThemeColors.getBlue());
			CustomChart.setFrom(selectBand, getHost().getCurrentEndTime() - getHost().getNavigationBar().getSelectedInterval().getTimeExtent());
			CustomChart.setTo(selectBand, getHost().getCurrentEndTime());
			axis.addPlotBand(selectBand);
		}
	}

	public void loadTelemetry() {
		selectedTree = null;
		valueType = null;
		// Points become selectable only while a tree time line is shown.
		setSelectable(false);
		onTimeChanged(getHost().getSelectedTime());
	}

	public void select(TransactionTreeItem selected, TransactionTreeValueType valueType) {
		selectedTree = selected;
		this.valueType = valueType;
		setSelectable(true);
		onTimeChanged(selected.getTime());
		// The name is HTML-escaped because showMessage receives markup.
		showMessage(HtmlUtils.escapedText(selected.getName()));
	}

	@Override
	protected long toIntervalStart(Date first, TransactionTreeInterval interval) {
		if (selectedTree == null) {
			long date = first.getTime();
			// edge is how far the first point lies before the current time. When it is less than
			// one interval extent, 0 is returned. For example, a current time of 10,000, a first
			// point at 9,500 and an extent of 1,000 give an edge of 500, so 0 is returned. With
			// the first point at 8,000, the result is 8,000 plus the jump offset.
			long edge = getHost().getCurrentTime() - date;
			if (edge < getHost().getNavigationBar().getSelectedInterval().getTimeExtent()) {
				return 0;
			}
			return date + interval.getJumpOffset();
		}
		return super.toIntervalStart(first, interval);
	}

	@Override
	public void onDateClick(Date date) {
		// Half the interval extent is passed as the tolerance to isInRange. Clicks count only in
		// general mode and are forwarded with no point event.
		long selectionTime = getHost().getNavigationBar().getSelectedInterval().getTimeExtent() / 2;
		if (selectedTree == null && isInRange(date, selectionTime)) {
			onPointClick(date, (PointClickEvent) null);
		}
	}
}
