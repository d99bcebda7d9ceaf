package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.web.common.selector.edit.AbstractEditForm;

/**
 * Form for the settings of one naming element; the naming form shows it below the element list.
 */
public abstract class ElementForm<T extends NamingElement> extends AbstractEditForm<T> {
}
