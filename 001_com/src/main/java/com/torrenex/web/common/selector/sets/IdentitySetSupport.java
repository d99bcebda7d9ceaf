/*
 * Set support for selectors whose items are stored in sets unchanged: Guava's identity converter
 * returns each item as is in both directions.
 */
package com.torrenex.web.common.selector.sets;

import com.google.common.base.Converter;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.selector.Selector;

public abstract class IdentitySetSupport<T extends AbstractXmlBean, S extends AbstractSet<T>> extends SetSupport<T,S,T> {

  public IdentitySetSupport(Selector<T> selector) {
    super(selector, Converter.identity());
  }

}
