/*
 * Blank one-line label used to fill or reserve space in layouts, with static helpers that add it
 * or bind its width to another component.
 */
package com.torrenex.web.common.widgets;

import com.welneria.vaadin.sizereporter.ComponentResizeListener;
import com.welneria.vaadin.sizereporter.SizeReporter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class Spacer extends Label {
    /**
     * The spacer is returned unattached; its width tracks each pixel width the reporter sends for
     * the component.
     */
    public static Spacer bindWidthTo(AbstractComponent component) {
        Spacer spacer = new Spacer();
        SizeReporter reporter = new SizeReporter(component);
        reporter.addResizeListener((ComponentResizeListener & Serializable) (event) -> {
            spacer.setWidth(event.getWidth(), Unit.PIXELS);
        });
        return spacer;
    }

    public static void addVerticalSpacer(VerticalLayout layout) {
        Spacer spacer = new Spacer();
        spacer.setHeightFull();
        layout.addComponent(spacer);
        // Ratio 1 makes the spacer absorb the layout's leftover height; addHorizontalSpacer does
        // the same for width.
        layout.setExpandRatio(spacer, 1.0f);
    }

    public static void addHorizontalSpacer(HorizontalLayout layout) {
        Spacer spacer = new Spacer();
        layout.addComponent(spacer);
        layout.setExpandRatio(spacer, 1.0f);
    }

    public Spacer() {
        // A non-breaking space in HTML mode gives the label one line of height though it shows
        // nothing.
        super("&nbsp;", ContentMode.HTML);
        addStyleName("row-collapse");
    }

    public Spacer withWidth(String width) {
        setWidth(width);
        return this;
    }

    public Spacer asSmallText() {
        addStyleName("small-text");
        return this;
    }

    public Spacer self() {
        return this;
    }
}
