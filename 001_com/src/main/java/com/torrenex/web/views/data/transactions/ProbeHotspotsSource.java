/*
 * Export handler tied to a ProbeHotspotsChooser that builds a hotspots export from the chooser's
 * current data and its recording's probe, and names the export after the chooser's history target
 * id.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.report.HotspotsExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;

class ProbeHotspotsSource extends AbstractTransactionView<ProbeHotspots>.ExportHandler
{
	final ProbeHotspotsChooser owner;

	ProbeHotspotsSource(ProbeHotspotsChooser chooser)
	{
		// ExportHandler is an inner class, so this qualified super call makes the chooser its
		// enclosing instance.
		chooser.super();
		this.owner = chooser;
	}
	 
	@Override
	protected ExportSource createExportSource()
	{
		// Exports the chooser's current data for its probe.
		return new HotspotsExporter((ProbeHotspots) owner.getData(), owner.getRecording().getProbe());
	}

	@Override
	protected String getExportName()
	{
		return owner.getHistoryTargetId();
	}
}
