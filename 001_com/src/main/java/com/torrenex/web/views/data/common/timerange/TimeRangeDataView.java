package com.torrenex.web.views.data.common.timerange;

import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.torrenex.web.views.data.common.timeline.NavigatedDetailView;
import com.torrenex.web.views.export.ExportButton;

/**
 * A view whose data is chosen with a time range navigation bar; its export button is an
 * {@link ExportHandler} bound to the view.
 */
public abstract class TimeRangeDataView extends NavigatedDetailView {

	protected TimeRangeDataView(String name, ViewEnvironment environment) {
		super(name, environment);
	}

	/**
	 * The export button of this view: subclasses create the export source of the data shown, the
	 * file is named after the view unless getExportName says otherwise.
	 */
	public abstract class ExportHandler extends ExportButton {

		protected ExportHandler() {
			super(getViewEnvironment());
		}

		protected abstract ExportSource createExportSource();

		protected String getExportName() {
			return getHistoryTargetId();
		}

		/**
		 * Adds the parameters of the current selection to the export.
		 */
		protected void configureExport(ExportSource exportSource) {
		}

		@Override
		protected ExportSource createExporter() {
			return createExportSource();
		}

		@Override
		protected String getFileName() {
			return getExportName();
		}

		@Override
		protected void addParameters(ExportSource exporter) {
			super.addParameters(exporter);
			configureExport(exporter);
		}
	}
}
