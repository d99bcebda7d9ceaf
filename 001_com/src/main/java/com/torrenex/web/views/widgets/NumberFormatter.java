/*
 * Renders byte counts, nanosecond durations and plain numbers as integers with US digit grouping
 * and a unit suffix. Each format method wraps its append counterpart. The append methods pick the
 * largest unit of which the value holds more than one hundred and divide with truncation. They
 * then pass both the scaled and the original value to appendGroupedDigits so the sign is kept.
 */
package com.torrenex.web.views.widgets;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {

	/**
	 * Fixed to the US comma, whatever the user's locale.
	 */
	private static final char groupingSeparator = new DecimalFormatSymbols(Locale.US).getGroupingSeparator();
	private static final int kilo = 1_000;
	private static final int mega = 1_000_000;
	private static final long kiloLong = 1_000;
	private static final long megaLong = 1_000_000;
	private static final long gigaLong = 1_000_000_000;
	private static final long minuteNanos = 1_000_000_000L * 60L;
	private static final long hourNanos = minuteNanos * 60L;
	private static final int hundred = 100;
	
	private static final String hourSuffix = " h";
	private static final String minuteSuffix = " m";
	private static final String secondSuffix = " s";
	private static final String millisSuffix = " ms";
	private static final String microsSuffix = " "+ (char)181 +"s";
	private static final String megabyteSuffix = " MB";
	private static final String kilobyteSuffix = " kB";
	private static final String byteSuffix = " bytes";
	
	public static String formatBytes(long number) {
		StringBuilder sb = new StringBuilder();
		appendBytes(sb, number);
		return sb.toString();
	}

	public static String formatDuration(long nanos) {
		StringBuilder sb = new StringBuilder();
		appendDuration(sb, nanos);
		return sb.toString();
	}

	public static void appendBytes(StringBuilder sb, long number) {
		long absolute = Math.abs(number);
		// Because the test is a strict greater-than, 250,000,000 prints as 250 MB and 150,000 as
		// 150 kB, but exactly 100,000 stays 100,000 bytes.
		if (absolute > mega * hundred) {
			appendGroupedDigits(sb, number / megaLong, number);
			sb.append(megabyteSuffix);
		} else if (absolute > kilo * hundred) {
			appendGroupedDigits(sb, number / kiloLong, number);
			sb.append(kilobyteSuffix);
		} else {
			appendGroupedDigits(sb, number, number);
			sb.append(byteSuffix);
		}
	}

	public static void appendDuration(StringBuilder sb, long nanos) {
		long absolute = Math.abs(nanos);
		// 90 minutes is 5.4e12 ns, which is under the minute threshold of 6e12 but over 1e11, so
		// it prints as 5,400 s.
		if (absolute > hourNanos * hundred) {
			appendGroupedDigits(sb, nanos / hourNanos, nanos);
			sb.append(hourSuffix);
		} else if (absolute > minuteNanos * hundred) {
			appendGroupedDigits(sb, nanos / minuteNanos, nanos);
			sb.append(minuteSuffix);
		} else if (absolute > gigaLong * hundred) {
			appendGroupedDigits(sb, nanos / gigaLong, nanos);
			sb.append(secondSuffix);
		} else if (absolute > megaLong * hundred) {
			appendGroupedDigits(sb, nanos / megaLong, nanos);
			sb.append(millisSuffix);
		} else {
			appendGroupedDigits(sb, nanos / kiloLong, nanos);
			sb.append(microsSuffix);
		}
	}
	
	public static void appendNumber(StringBuilder sb, long number) {
		appendGroupedDigits(sb, number, number);
	}
	
	private static void appendGroupedDigits(StringBuilder sb, long numberToPrint, long originalNumber) {
		// -500 ns scales to 0 microseconds, but the sign is taken from the original value, giving
		// -0.
		if (originalNumber < 0 && numberToPrint >= 0) {
			sb.append('-');
		}
		String strNumberToPrint = String.valueOf(numberToPrint);
		if (strNumberToPrint.startsWith("-")) {
			sb.append('-');
			strNumberToPrint = strNumberToPrint.substring(1);
		}
		int length = strNumberToPrint.length();
		// For 1234567 the length is 7, with two groups and a remainder of 1, giving 1,234,567;
		// 123456 has a remainder of 0, so no separator precedes its first group, giving 123,456.
		int groups = length / 3;
		int remainder = length - groups * 3;
		if (remainder > 0) {
			sb.append(strNumberToPrint, 0, remainder);
		}
		int offset = remainder;
		for (int i = 0; i < groups; i++) {
			if (i > 0 || remainder > 0) {
				sb.append(groupingSeparator);
			}
			sb.append(strNumberToPrint, offset, offset + 3);
			offset += 3;
		}
	}

	public static void appendSign(StringBuilder sb, long value) {
		// Negative values get nothing here, because their digits already carry a minus sign; zero
		// gets its own character.
		if (value > 0)
			sb.append('+');
		else if (value == 0)
			sb.append((char)177);
	}

	public static String formatNumber(long value) {
		StringBuilder sb = new StringBuilder();
		appendGroupedDigits(sb, value, value);
		return sb.toString();
	}
}
