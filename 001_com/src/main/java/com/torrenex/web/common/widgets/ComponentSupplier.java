/*
 * Callback interface that produces a component when asked for one.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.Component;

public interface ComponentSupplier {
    Component createComponent();
}
