/*
 * Overview grid of custom telemetries only: a type is included when its main id equals that of
 * Telemetry.CUSTOM, and rows follow the positions held in the view context's telemetry order.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.DataViewType;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class CustomTelemetryOverviewView extends AbstractOverviewView {

	public static final String OVERVIEW_ID = "customTelemetryOverview";
	public static final String TITLE = DataViewType.CUSTOM_TELEMETRIES.toString();

	public CustomTelemetryOverviewView(DataViewContext context) {
		super(TITLE, context);
	}

	@Override
	public String getHistoryTargetId() {
		return OVERVIEW_ID;
	}

	@Override
	protected boolean isIncluded(TelemetryType type) {
		return type.getTelemetryIdentifier().getMainId().equals(Telemetry.CUSTOM.getMainId());
	}

	public DataViewContext getContext() {
		return (DataViewContext) getViewEnvironment();
	}

	@Override
	@NotNull
	protected Comparator<? super TelemetryType> getComparator() {
		return new Comparator<TelemetryType>() {
			@Override
			public int compare(TelemetryType t1, TelemetryType t2) {
				int order1 = getOrder(t1);
				int order2 = getOrder(t2);
				// Types with a position of zero or more sort by it and come before those without;
				// positions 2, 0 and -1 end up as 0, 2, -1. Two types without a position compare
				// equal and keep their relative order under the stable sort.
				if (order1 >= 0 && order2 >= 0) {
					return order1 - order2;
				} else if (order1 < 0 && order2 < 0) {
					return 0;
				} else {
					return order1 < 0 ? 1 : -1;
				}
			}
			private int getOrder(TelemetryType type) {
				return getContext().getTelemetryOrder().getPosition(type);
			}
		};
	}

}
