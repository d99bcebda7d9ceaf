/*
 * Holds one splitting switch, true by default. The switch is read from a configuration node, read
 * from and written to an attribute object, and is the only field used for equality and hashing.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class SplitConfiguration extends BaseConfig {
  private static final String SPLITTING_KEY = "splitting";
  private static final boolean DEFAULT_SPLITTING = true;

  private boolean splitting = DEFAULT_SPLITTING;

  public boolean isSplitting() { return splitting;  }
  public void setSplitting(boolean splitting) { this.splitting = splitting; }

  @Override
  public void loadScripts(ConfigNode node) throws IOException {
    super.loadScripts(node);
    // A missing key keeps the current value.
    splitting = node.getBoolean(SPLITTING_KEY, splitting);
  }

  @Override
  public void detach(Object o) {
    splitting = getBooleanAttribute(o, SPLITTING_KEY, splitting);
  }

  @Override
  public void attach(Object o) {
    setBooleanAttributeIfChanged(o, SPLITTING_KEY, splitting, DEFAULT_SPLITTING);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    SplitConfiguration other = (SplitConfiguration)o;
    return splitting == other.splitting;
  }

  @Override
  public int hashCode() { return splitting ? 1 : 0; }
}
