/*
 * Converts metric units to the integer codes written on the wire and back, joins a name and a
 * value with a tab, and compares two metric formats. Both directions of the unit mapping use the
 * same literals as the private code constants, so a unit survives a round trip, and unknown input
 * falls back to PLAIN or code 1.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.annotation.MetricFormat;
import com.torrenex.annotation.MetricUnit;

import java.io.IOException;

public class UnitCodes {
    public static final TelemetryFormat DEFAULT_FORMAT = new TelemetryFormat(MetricUnit.PLAIN, false, true, 0);

    private static final int PLAIN_CODE = 1;

    private static final int PER_SECOND_CODE = 2;

    private static final int PERCENT_CODE = 3;

    private static final int MICROSECONDS_CODE = 4;

    private static final int NANOSECONDS_CODE = 5;

    private static final int BYTES_CODE = 6;

    private static final int MILLISECONDS_CODE = 7;

    /**
     * Tabs inside either part become spaces because the tab is the separator: ("a\tb", "c") gives
     * "a b\tc", and a null or empty value gives just the name.
     */
    public static String joinFields(String name, String value) {
        String result = name.replace('\t', ' ');
        if (value != null && !value.isEmpty()) {
            result += '\t' + value.replace('\t', ' ');
        }
        return result;
    }

    public static int unitToCode(MetricUnit unit) throws IOException {
        // Null maps to code 1, the same code as PLAIN and any unit not listed.
        if (unit == null)
            return 1;
        switch (unit) {
            case PER_SECOND:
                return 2;
            case PERCENT:
                return 3;
            case MILLISECONDS:
                return 7;
            case MICROSECONDS:
                return 4;
            case NANOSECONDS:
                return 5;
            case BYTES:
                return 6;
        }
        return 1;
    }

    public static MetricUnit codeToUnit(int code) throws IOException {
        switch (code) {
            case 2:
                return MetricUnit.PER_SECOND;
            case 3:
                return MetricUnit.PERCENT;
            case 7:
                return MetricUnit.MILLISECONDS;
            case 4:
                return MetricUnit.MICROSECONDS;
            case 5:
                return MetricUnit.NANOSECONDS;
            case 6:
                return MetricUnit.BYTES;
        }
        // Any code outside 2 to 7, including 1, decodes as PLAIN.
        return MetricUnit.PLAIN;
    }

    /**
     * Two formats match only when all four attributes are equal; other attributes of the
     * annotations are not compared.
     */
    public static boolean sameMetricSpec(MetricFormat first, MetricFormat second) {
        return (first.stacked() == second.stacked() && first
                .scale() == second.scale() && first
                .value() == second.value() && first
                .groupAverage() == second.groupAverage());
    }
}
