/*
 * Base class for telemetry tree nodes. Subclasses supply an HTML description and their item type.
 */
package com.torrenex.web.config.recording.telemetries;

import com.torrenex.web.common.selector.treegrid.WrapperNode;

public abstract class TelemetryNode extends WrapperNode {
  public abstract String getDescription();
  
  public abstract TelemetryItemType getItemType();
}
