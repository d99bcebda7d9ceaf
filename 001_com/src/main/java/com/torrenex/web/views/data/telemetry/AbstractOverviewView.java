/*
 * Shows a grid of sparklines for the selected VM, one row per telemetry type that is visible and
 * that the subclass includes, in the subclass's sort order. Each updateData makes two server
 * requests, one for the last hour and one for the last day, and the grid pairs the two result
 * lists row by row. Subclasses supply only the inclusion test and the comparator.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.DataView;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractOverviewView extends DataView {

	/**
	 * Created in the field initializer, so it already exists when the constructor adds it to the
	 * layout.
	 */
	private TelemetryOverviewGrid grid = new TelemetryOverviewGrid(this);

	public AbstractOverviewView(String title, DataViewContext context) {
		super(title, context);
		VerticalLayout content = new VerticalLayout();
		content.setSizeFull();
		content.addStyleName("small-margin");
		content.setSpacing(false);
		content.addComponent(grid);
		content.setExpandRatio(grid, 1.0f);
		setContent(content);
	}

	@Override
	public void updateData() {
		SparkLineRange hour = SparkLineRange.LAST_HOUR;
		try {
			// Both lists are built from getVisibleTypes with the same filter and sort, which is
			// what lets setData pair entry i of the hour list with entry i of the day list. A
			// RemoteException from either request leaves the grid as it was.
			grid.setData(loadSparkLines(hour), loadSparkLines(SparkLineRange.LAST_DAY));
		} catch (RemoteException ex) {
			handleConnectionError(ex);
		}
	}

	@NotNull
	private List<SparkLineData> loadSparkLines(SparkLineRange range) throws RemoteException {
		Collection<TelemetryType> types = getVisibleTypes();
		VM vm = getSelectedVm();
		VmDataHolder vmDataHolder = getServerConnection().getVmTelemetry(vm, range, types);
		List<SparkLineData> result = new ArrayList<SparkLineData>();
		// A null holder gives an empty list, so the grid shows no rows.
		if (vmDataHolder != null) {
			for (TelemetryType type : types) {
				result.add(vmDataHolder.getSparkLineData(type));
			}
		}
		return result;
	}

	/** Indicates the types which are included on this view. */
	protected abstract boolean isIncluded(TelemetryType type);

	/** The {@link Comparator} for the types. */
	@NotNull
	protected abstract Comparator<? super TelemetryType> getComparator();

	private Collection<TelemetryType> getVisibleTypes() {
		Collection<TelemetryType> allTypes = TorrenexApplication.getInstance().getTelemetryTypes().values();
		List<TelemetryType> types = new ArrayList<TelemetryType>();
		for (TelemetryType type : allTypes) {
			if (type.isVisible() && isIncluded(type)) {
				types.add(type);
			}
		}
		// List.sort is stable, so types the comparator reports as equal keep the order they have
		// in the application's type map.
		types.sort(getComparator());
		return types;
	}

}
