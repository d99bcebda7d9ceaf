package com.torrenex.web.views.data.enduser;

import com.torrenex.report.ItemExportSource;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.common.timerange.TimeRangeDataView.ExportHandler;

class EndUserExportHandler extends ExportHandler {

	final EndUserView view;
	
	EndUserExportHandler(EndUserView view) {
		// Qualified superclass constructor call: ExportHandler is an inner class, and view is
		// its enclosing instance.
		view.super();
		this.view = view;
	}
	
	@Override
	protected ExportSource createExportSource() {
		// Exports the data from the most recent successful fetch.
		return new ItemExportSource(view.endUserData);
	}

	@Override
	protected String getExportName() {
		return EndUserView.TARGET_ID;
	}

}
