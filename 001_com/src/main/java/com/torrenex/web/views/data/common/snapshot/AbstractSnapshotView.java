package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.web.views.data.common.timeline.TimeLinePanel;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The time line in the detail panel of a snapshot view; a click on a point shows the snapshot
 * taken at that time.
 *
 * @param <T> the snapshot view
 */
public abstract class AbstractSnapshotView<T extends SnapshotView> extends TimeLinePanel<T> {

	protected AbstractSnapshotView(T host) {
		super(host);
	}

	@Override
	protected String getItemName() {
		return "snapshot";
	}

	@Override
	public Collection<TelemetryInterval> getIntervals() {
		return EnumSet.allOf(TelemetryInterval.class);
	}
}
