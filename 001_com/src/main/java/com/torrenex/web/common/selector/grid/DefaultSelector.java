/*
 * Gives SelectorBase fixed answers for a plain selector: it is not lazy, not collapsible and not
 * sortable, and returns null for both the data provider and the default item.
 */
package com.torrenex.web.common.selector.grid;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.AbstractEditForm;

public abstract class DefaultSelector<T extends Bean> extends SelectorBase<T> {

  @Override
  protected boolean isLazy() {
    return false;
  }

  @Override
  protected AbstractEditForm<T> createDataProvider() {
    return null;
  }

  @Override
  protected boolean isCollapsible() {
    return false;
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  @Override
  protected T createDefaultItem() {
    return null;
  }

}
