/*
 * Tree node that wraps one MBean telemetry config. Its description is HTML: the formatted name,
 * then a greyed bracketed summary of the unit, a scale if one is set, and the averaged and stacked
 * flags.
 */
package com.torrenex.web.config.recording.telemetries;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;

public class TelemetryConfigNode extends TelemetryNode {
  private MBeanTelemetryConfig telemetryConfig;

  public TelemetryConfigNode(MBeanTelemetryConfig telemetryConfig) {
    this.telemetryConfig = telemetryConfig;
  }

  public MBeanTelemetryConfig getTelemetryConfig() {
    return telemetryConfig;
  }

  @Override
  public String getDescription() {
    StringBuilder b = new StringBuilder();
    NameFormatter.appendName(b, telemetryConfig.getName(), false, false);
    b.append(" <span class=\"disabled-text\">[");
    b.append(telemetryConfig.getUnit());
    // A zero scale is left out. Otherwise the exponent is shown negated, so scale 2 reads "scale
    // 10^-2" and scale -1 reads "scale 10^1", which matches dividing by 10^scale.
    if (telemetryConfig.getScale() != 0) {
      b.append(", scale 10^").append(-telemetryConfig.getScale());
    }
    if (telemetryConfig.isGroupAveraged()) {
      b.append(", averaged");
    }
    if (telemetryConfig.isStacked()) {
      b.append(", stacked");
    }
    b.append("]</span>");
    return b.toString();
  }

  @Override
  public TelemetryItemType getItemType() {
    return TelemetryItemType.CONFIG;
  }

  @Override
  protected AbstractXmlBean getContainedBean() {
    return telemetryConfig;
  }
}
