/*
 * Builds the client-side SparklineState from SparkLineData. The scaled values are multiplied by
 * one hundred, and the min, max and current labels are shortened to the unit's digit limit. The
 * graph size and display range are fixed settings.
 */
package com.torrenex.web.views.widgets;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.vaadin.shared.SparklineState;

import java.math.BigDecimal;
import java.util.List;

public class SparklineBuilder {

	public static final int graphWidth = 100;
	public static final int percentScale = 100;
	
	
	private SparklineBuilder() {
	}

	public static SparklineState toSparkline(SparkLineData sparklineData) {
		TelemetryUnit unit = sparklineData.getTelemetryType().getUnit();
		
		SparklineState sparkline = createState();
		List<? extends Number> data = sparklineData.getScaledData();
		double[] doubleData = new double[data.size()];
		int i = 0;
		for (Number d : data) {
			// A scaled value of 0.42 becomes about 42.
			doubleData[i++] = d.doubleValue() * percentScale;
		}
		sparkline.data = doubleData;
		sparkline.explicitMaxLabelValue = formatLabel(sparklineData.getScaledMax(), unit);
		sparkline.explicitMinLabelValue = formatLabel(sparklineData.getScaledMin(), unit);
		sparkline.explicitCurrentLabelValue = formatLabel(sparklineData.getScaledCurrent(), unit);
		sparkline.unitLabel = sparklineData.getLabel();
		return sparkline;
	}
	
	private static String formatLabel(Number value, TelemetryUnit unit) {
		// toPlainString keeps BigDecimal labels free of exponent notation.
		String labelText = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
		int maxDigits = unit.getDisplayDigits();
		// Example with 4 digits allowed and 123456.7: rounding gives 123457, which is still too
		// long. A unit with one label then shows 123K; otherwise the %1.0E form 1E+05 is shortened
		// to 1E5. With fewer than 3 digits allowed, the full text is kept.
		if (labelText.length() > maxDigits) {
    		String roundedText = String.valueOf(Math.round(value.doubleValue()));
    		if (roundedText.length() <= maxDigits) {
    			return roundedText;
    		}
    		if (maxDigits >= 4) {
    			if (unit.getLabels().length == 1) {
    				// Integer division truncates, so 19,999 shows as 19K.
    				long kilo = value.longValue() / 1000;
    				if (kilo < 1000) return kilo + "K";
    				long mega = kilo / 1000;
    				if (mega < 1000) return mega + "M";
    				long giga = mega / 1000;
    				if (giga < 1000) return giga + "G";
    			}
    		}
    		if (maxDigits >= 3) {
    			labelText = String.format("%1.0E", value.doubleValue()).replace("E+0", "E");
    		}
		}
		return labelText;
	}
	
	private static SparklineState createState() {
		SparklineState sparkline = new SparklineState();
		sparkline.graphWidth = graphWidth;
		sparkline.graphHeight = 20;
		sparkline.displayRangeMin = 0;
		sparkline.displayRangeMax = Double.MIN_VALUE;
		sparkline.minMaxDotsVisible = false;
		return sparkline;
	}

	
}
