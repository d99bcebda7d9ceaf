/*
 * Overview grid of built-in and probe telemetries, leaving out the custom one, with known
 * telemetries sorted before probe telemetries.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.DataViewType;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class TelemetryOverviewView extends AbstractOverviewView {

	public static final String VIEW_ID = "telemetryOverview";
	public static final String TITLE = DataViewType.TELEMETRIES.toString();

	private static final Comparator<? super TelemetryType> COMPARATOR = (t1, t2) -> {
		String id1 = t1.getTelemetryIdentifier().getMainId();
		Telemetry telemetry1 = Telemetry.getByMainId(id1);
		String id2 = t2.getTelemetryIdentifier().getMainId();
		Telemetry telemetry2 = Telemetry.getByMainId(id2);
		// When neither id is a known Telemetry, probe telemetries compare by probe order and come
		// before ids with no probe; two ids with neither compare equal.
		if (telemetry1 == null && telemetry2 == null) {
			TorrenexProbe probe1 = TorrenexProbe.getByTelemetryMainId(id1);
			TorrenexProbe probe2 = TorrenexProbe.getByTelemetryMainId(id2);
			if (probe1 != null && probe2 != null) {
				return probe1.compareTo(probe2);
			} else if (probe1 == null && probe2 == null) {
				return 0;
			} else {
				return probe1 == null ? 1 : -1;
			}
		} else if (telemetry1 == null || telemetry2 == null) {
			return telemetry1 == null ? 1 : -1;
		}
		return telemetry1.compareTo(telemetry2);
	};

	public TelemetryOverviewView(DataViewContext context) {
		super(TITLE, context);
	}

	@Override
	public String getHistoryTargetId() {
		return VIEW_ID;
	}

	@Override
	protected boolean isIncluded(TelemetryType type) {
		String telemetryMainId = type.getTelemetryIdentifier().getMainId();
		// Custom telemetries are checked first and left to the custom overview view.
		if (telemetryMainId.equals(Telemetry.CUSTOM.getMainId())) {
			return false;
		}
		Telemetry telemetry = Telemetry.getByMainId(telemetryMainId);
		// Ids that are neither a known Telemetry nor a probe main id get no row.
		return telemetry != null || TorrenexProbe.getByTelemetryMainId(telemetryMainId) != null;
	}

	@Override
	@NotNull
	protected Comparator<? super TelemetryType> getComparator() {
		return COMPARATOR;
	}

}
