/*
 * Tree node that wraps one MBean line config. Its HTML description shows the formatted line name,
 * then a greyed bracket holding the bean name and attribute path joined by '#'. Both of those
 * values are HTML-escaped.
 */
package com.torrenex.web.config.recording.telemetries;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;

public class TelemetryLineNode extends TelemetryNode {
  private MBeanLineConfig lineConfig;

  public TelemetryLineNode(MBeanLineConfig lineConfig) {
    this.lineConfig = lineConfig;
  }

  public MBeanLineConfig getLineConfig() {
    return lineConfig;
  }

  @Override
  public String getDescription() {
    StringBuilder b = new StringBuilder();
    NameFormatter.appendName(b, lineConfig.getLineName(), false, false);
    b.append(" <span class=\"disabled-text\">[");
    appendEscaped(b, lineConfig.getBeanName());
    b.append('#');
    appendEscaped(b, lineConfig.getAttributePath());
    b.append("]</span>");
    return b.toString();
  }

  /**
   * This keeps a bean name or path that contains markup characters from breaking the surrounding
   * span. For example, a<b&c becomes a&lt;b&amp;c. Because of String.valueOf, a null value is
   * appended as the text "null".
   */
  private static void appendEscaped(StringBuilder b, Object value) {
    String s = String.valueOf(value);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
  }

  @Override
  public TelemetryItemType getItemType() {
    return TelemetryItemType.LINE;
  }

  @Override
  protected AbstractXmlBean getContainedBean() {
    return lineConfig;
  }
}
