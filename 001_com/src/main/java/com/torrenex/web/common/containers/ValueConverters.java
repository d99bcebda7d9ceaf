/*
 * Turns long values into text through NumberFormatter, with Long.MIN_VALUE standing for "no value"
 * and yielding an empty string. The signed variants write the sign before the number, duration or
 * byte text.
 */
package com.torrenex.web.common.containers;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.views.widgets.NumberFormatter;

import java.text.DateFormat;
import java.util.Date;

public class ValueConverters {

  private ValueConverters() {
  }

  public static String formatPlain(long value) {
    return value != Long.MIN_VALUE ? NumberFormatter.formatNumber(value) : "";
  }

  public static String formatCompact(long value) {
    return value != Long.MIN_VALUE ? NumberFormatter.formatDuration(value) : "";
  }

  public static String formatFull(long value) {
    // For example, Long.MIN_VALUE gives "". Any other value gets appendSign and then appendNumber
    // in one buffer.
    if (value != Long.MIN_VALUE) {
      var buf = new StringBuilder();
      NumberFormatter.appendSign(buf, value);
      NumberFormatter.appendNumber(buf, value);
      return buf.toString();
    } else {
      return "";
    }
  }

  public static String formatAbbrev(long value) {
    if (value != Long.MIN_VALUE) {
      var buf = new StringBuilder();
      NumberFormatter.appendSign(buf, value);
      NumberFormatter.appendDuration(buf, value);
      return buf.toString();
    } else {
      return "";
    }
  }

  public static String formatDetailed(long value) {
    if (value != Long.MIN_VALUE) {
      var buf = new StringBuilder();
      NumberFormatter.appendSign(buf, value);
      NumberFormatter.appendBytes(buf, value);
      return buf.toString();
    } else {
      return "";
    }
  }

  public static String hierarchyPath(VM vm) {
    return vm.getDisplayHierarchyPath();
  }
  
  /**
   * The pattern and locale of the caller's DateFormat decide the output.
   */
  public static String formatDate(Date date, DateFormat formatter) {
    return formatter.format(date);
  }
}
