/*
 * Callback contract for whatever owns a SampleTabsView: it supplies the view environment and is
 * told about each exporter just before export.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.web.views.data.common.ViewEnvironment;

public interface SampleViewHost {

	ViewEnvironment getViewEnvironment();

	void onSampleChanged(com.torrenex.report.export.base.ExportSource exportSource);
}
