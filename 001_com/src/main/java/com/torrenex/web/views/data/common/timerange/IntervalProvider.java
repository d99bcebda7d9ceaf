package com.torrenex.web.views.data.common.timerange;

import com.torrenex.web.views.export.ExportButton;

import java.util.Collection;

/**
 * The view behind a time range navigation bar: the intervals it offers, the one it starts with,
 * its export button (null for none) and the reload when the range changes.
 */
public interface IntervalProvider<I> {

	Collection<I> getIntervals();

	I getInitialInterval();

	ExportButton createExportHandler();

	void updateData();
}
