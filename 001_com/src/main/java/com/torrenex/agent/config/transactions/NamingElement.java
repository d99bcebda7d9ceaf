package com.torrenex.agent.config.transactions;

import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * Base class for naming elements.
 */
public abstract class NamingElement extends AbstractXmlBean implements ProtocolMessage {

  /**
   * Constructs this element's displayable name in the user interface
   *
   * @return The display name.
   */
  public abstract String getDisplayName();

  /**
   * Test if this is case naming element which can be static, e. g. not depend upon the environment of the instrument method.
   *
   * @return true, if the element can be static.
   */
  public abstract boolean canBeStatic();

  @Override
  public ProtocolVersion getProtocolRequirement() {
    // Every naming element requires at least protocol V1 unless a subclass overrides this.
    return ProtocolVersion.V1;
  }

  /**
   * Tests if this element and another are of the same class.
   *
   * @param other the other element
   * @return true, if the elements can be regarded as equal
   */
  public boolean isIdentical(NamingElement other) {
    // Only the runtime classes are compared, not field values; a null argument throws
    // NullPointerException.
    return other.getClass().equals(getClass());
  }
}
