package com.torrenex.web.views.data.sample;

import com.torrenex.server.export.base.Exporter;
import com.torrenex.web.views.data.common.ViewEnvironment;

/**
 * Callback that supplies the view environment and is told about exports.
 */
public interface SampleViewHost {

	ViewEnvironment getViewEnvironment();

	void onSampleChanged(Exporter exportSource);
}
