package com.torrenex.web.views.data.enduser;

import com.torrenex.report.ItemExportSource;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.common.export.handler.ExportHandlerBase;

class EndUserExportHandler extends ExportHandlerBase {

	final EndUserView view;
	
	EndUserExportHandler(EndUserView view) {
		// Qualified superclass constructor call: ExportHandlerBase is an inner class, and view is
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
	protected String getTargetId() {
		return EndUserView.TARGET_ID;
	}

}
