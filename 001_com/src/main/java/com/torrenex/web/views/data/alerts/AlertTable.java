package com.torrenex.web.views.data.alerts;

import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Grid of alerts in time order: time, category, VM group and description.
 */
public class AlertTable extends Grid<Alert> {

	public static final String GRID_ID = "alertTable";

	public AlertTable() {
		setId(GRID_ID);
		setSizeFull();
		setSelectionMode(SelectionMode.NONE);
		addColumn((ValueProvider<Alert, String> & Serializable) a -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.getTime())))
				.setCaption("Time").setWidth(180);
		addColumn((ValueProvider<Alert, String> & Serializable) a -> String.valueOf(a.getCategory())).setCaption("Category").setWidth(130);
		addColumn((ValueProvider<Alert, String> & Serializable) a -> nameOf(a.getGroupVm())).setCaption("Group").setWidth(180);
		addColumn((ValueProvider<Alert, String> & Serializable) Alert::getDescription).setCaption("Description").setExpandRatio(1);
	}

	public void setAlerts(Collection<Alert> alerts) {
		List<Alert> sorted = new ArrayList<>(alerts);
		Collections.sort(sorted);
		setItems(sorted);
	}

	/**
	 * Adds the grid so that it fills the rest of the layout, with or without a margin around it.
	 */
	public void addTo(VerticalLayout layout, boolean margin) {
		VerticalLayout wrapper = new VerticalLayout(this);
		wrapper.setMargin(margin);
		wrapper.setSizeFull();
		layout.addComponent(wrapper);
		layout.setExpandRatio(wrapper, 1);
	}

	private static String nameOf(VM vm) {
		return vm == null ? "" : vm.getDisplayHierarchyPath();
	}
}
