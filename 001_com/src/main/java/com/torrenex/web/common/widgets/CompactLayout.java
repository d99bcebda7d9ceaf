/*
 * Vertical layout with both margin and spacing turned off.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.VerticalLayout;

public class CompactLayout extends VerticalLayout {
    public CompactLayout() {
        setMargin(false);
        setSpacing(false);
    }
}
