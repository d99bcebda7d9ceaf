/*
 * Telemetry value kinds for end-user data: page load times in nanoseconds and overheads in
 * percent, both with scale 0.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.TimeLineValueType;

public enum EndUserValueType implements TimeLineValueType {
  AVERAGE_PAGE_LOAD_TIMES("Average page load times", TelemetryUnit.NANOSECONDS, 0),
  OVERHEADS("Overheads", TelemetryUnit.PERCENT, 0);

  private String label;
	private TelemetryUnit unit;
	private int scale;

	/**
	 * Linear scan by constant name that returns null when nothing matches, where valueOf would
	 * throw.
	 */
	public static EndUserValueType getByName(String enumName) {
      for (EndUserValueType v : values()) {
          if (v.name().equals(enumName)) {
              return v;
          }
      }
      return null;
  }

	private EndUserValueType(String label, TelemetryUnit unit, int scale) {
      this.label = label;
		this.unit = unit;
		this.scale = scale;
  }

public TelemetryUnit getTelemetryUnit() {
      return unit;
  }

public int getTelemetryScale() {
      return scale;
  }

  /**
   * Returns the label, not the constant name that getByName expects.
   */
  public String toString() {
      return label;
  }
}
