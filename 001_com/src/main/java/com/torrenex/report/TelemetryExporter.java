/*
 * Writes telemetry samples as one object per timestamp, holding the time and one value per data
 * series keyed by the series description. Scaled values are computed once per series before any
 * rows are written. For each time they are then looked up by index.
 */
package com.torrenex.report;

import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryNode.Data;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.List;

public class TelemetryExporter extends ExportSource<TelemetryExporter> {

	private final long[] times;
	private final TelemetryNode telemetryNode;

	public TelemetryExporter(long[] times, TelemetryNode telemetryNode) {
		super("data");
		this.times = times;
		this.telemetryNode = telemetryNode;
		
		// The description and unit attributes are added only when a node with a unit is present.
		if (telemetryNode != null && telemetryNode.getTelemetryUnit() != null) {
			addAttribute("description", telemetryNode.getDescription());
			addAttribute("unit", telemetryNode.getTelemetryUnit().getLabel(0));
		}

	}

	@Override
	protected void writeBody() throws IOException {
		if (times != null) {
			// Keyed by identity, so two series that compare equal still keep separate value lists.
			IdentityHashMap<Data, List<BigDecimal>> dataValues = new IdentityHashMap<>();
			for (int i = 0; i < telemetryNode.getData().size(); i++) {
				Data data = telemetryNode.getData().get(i);
				dataValues.put(data, data.getPlainScaledData());
			}
			for (int timeIndex = 0; timeIndex < times.length; timeIndex++) {
				long time = times[timeIndex];
				writer.startObject().numberValue("time", time);

				for (int i = 0; i < telemetryNode.getData().size(); i++) {
					Data data = telemetryNode.getData().get(i);
					List<BigDecimal> values = dataValues.get(data);
					// A null value, or a series shorter than times, writes an explicit null. With
					// three timestamps and two values, for example, the third row gets null for
					// that series.
					try {
						if (values != null) {
							if (values.get(timeIndex) == null) {
								writer.nullValue(data.getDescription());
							} else {
								writer.numberValue(data.getDescription(), values.get(timeIndex));
							}
						}
					} catch (IndexOutOfBoundsException e) {
						writer.nullValue(data.getDescription());
					}
					
				}

				writer.endObject();
			}
		}
	}

	@Override
	protected boolean isSorted() {
		return true;
	}

}
