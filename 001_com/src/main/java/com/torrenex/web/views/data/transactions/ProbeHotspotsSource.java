package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.report.HotspotsExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;

/**
 * Inner-class exporter bound to the chooser instance, which is why the constructor uses
 * chooser.super().
 */
class ProbeHotspotsSource extends AbstractTransactionView<ProbeHotspots>.ExportHandler
{
	final ProbeHotspotsChooser owner;

	ProbeHotspotsSource(ProbeHotspotsChooser chooser)
	{
		chooser.super();
		this.owner = chooser;
	}
	 
	@Override
	protected ExportSource createExportSource()
	{
		// Exports the chooser's current data with the export settings of its view.
		return new HotspotsExporter(owner.getData(), owner.viewSettings.getExportSettings());
	}

	@Override
	protected String getExportName()
	{
		return owner.viewSettings.getTitle();
	}
}
