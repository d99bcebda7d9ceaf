/*
 * Base for dashboard panels whose content is a Grid: the narrow layout shows five rows of it, and
 * the wide layout makes it fill its cell.
 */
package com.torrenex.web.views.dashboard;

import com.vaadin.ui.Grid;

public abstract class GridDashboardComponent<T extends Grid<?>> extends DashboardComponent<T> {

	public GridDashboardComponent(DashboardView view) {
		super(view);
	}

	@Override
	public void limitHeight() {
		super.limitHeight();
		getContent().setHeightByRows(5);
	}

	@Override
	public void fillSpace() {
		super.fillSpace();
		getContent().setSizeFull();
	};


}
