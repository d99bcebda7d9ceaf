/*
 * Sparkline grid for the overview views with four columns in order: name, last day, last hour and
 * current value. The last hour column comes from AbstractSparklinesGrid; this class adds the other
 * two, maps columns to ranges and turns the paired hour and day lists into rows.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.vaadin.SparklineRenderer;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.views.dashboard.sparklines.AbstractSparklinesGrid;
import com.vaadin.data.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TelemetryOverviewGrid extends AbstractSparklinesGrid<TelemetryOverviewItem> {

	private Column<TelemetryOverviewItem, SparklineState> lastDayColumn;

	public TelemetryOverviewGrid(AbstractOverviewView view) {
		super(view);
	}

	@Override
	protected SparkLineRange getRange(Column column) {
		// Columns other than the two range columns, such as name and current value, get null.
		if (column == getSparklineColumn()) {
			return SparkLineRange.LAST_HOUR;
		} else if (column == lastDayColumn) {
			return SparkLineRange.LAST_DAY;
		}
		return null;
	}

	@Override
	protected void defineColumns() {
		super.defineColumns();
		double currentSparklineWidth = 150.0;
		// The intersection cast makes the method reference serializable as well as a
		// ValueProvider; of the two added columns, only this one sets setHandleWidgetEvents.
		lastDayColumn = addColumn((ValueProvider<TelemetryOverviewItem, SparklineState> & Serializable) TelemetryOverviewItem::getLastDay)
				.setCaption("Last Day")
				.setWidth(getSparklineWidth())
				.setRenderer(new SparklineRenderer())
				.setHandleWidgetEvents(true);
		Column<TelemetryOverviewItem, SparklineState> currentSparklineColumn = addColumn(TelemetryOverviewItem::getCurrentValue)
				.setCaption("Current")
				.setWidth(currentSparklineWidth)
				.setRenderer(new SparklineRenderer());

		setColumnOrder(getNameColumn(), lastDayColumn, getSparklineColumn(), currentSparklineColumn);
	}

	@Override
	protected int getSparklineWidth() {
		int width = super.getSparklineWidth();
		// 80 narrower than the base width, so a base of 300 gives 220; the last day column takes
		// this narrowed width too.
		width = width - 2 * 40;
		return width;
	}

	@Override
	@NotNull
	protected String getSparklineCaption() {
		return "Last Hour";
	}

	public void setData(List<SparkLineData> lastHourData, List<SparkLineData> lastDayData) {
		// The lists must be the same length and in the same type order; only lastHourData's size
		// drives the loop.
		assert lastDayData.size() == lastHourData.size();
		List<TelemetryOverviewItem> items = new ArrayList<TelemetryOverviewItem>(lastHourData.size());
		for (int i = 0; i < lastHourData.size(); i++) {
			items.add(new TelemetryOverviewItem(lastHourData.get(i), lastDayData.get(i)));
		}
		updateItems(items);
		recalculateColumnWidths();
	}

}
