/*
 * Grid row holding a last hour and a last day sparkline series for one telemetry type. The last
 * day cell hides the current value through adjustState, while the current cell shows only the
 * current value of the hour data.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.common.grid.GridItem;
import com.torrenex.web.views.dashboard.sparklines.SparklineItem;
import com.torrenex.web.views.widgets.SparklineBuilder;

import org.jetbrains.annotations.NotNull;

public class TelemetryOverviewItem extends SparklineItem {

	private SparkLineData dayData;

	public TelemetryOverviewItem(SparkLineData data, SparkLineData dayData) {
		super(data);
		this.dayData = dayData;
	}

	public SparklineState getLastDay() {
		SparklineState state = SparklineBuilder.toSparkline(dayData);
		return adjustState(state);
	}

	@NotNull
	public SparklineState getCurrentValue() {
		SparklineState state = SparklineBuilder.toSparkline(getData());
		// adjustState is not applied here, so hideCurrentValue stays unset on this state.
		state.currentValueOnly = true;
		return state;
	}

	@Override
	protected SparklineState adjustState(SparklineState state) {
		state.hideCurrentValue = true;
		return state;
	}

	@Override
	public void onSelect(GridItem representation) {
		super.onSelect(representation);
		TelemetryOverviewItem item = (TelemetryOverviewItem) representation;
		// Copies the day series from the selected row after super.onSelect has run.
		dayData = item.dayData;
	}

}
