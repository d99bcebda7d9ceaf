/*
 * Theme variants that map each constant to the lowercase theme name returned by getVariantName.
 */
package org.vaadin.addons.matthew.fliplayout;

import com.vaadin.flow.component.shared.ThemeVariant;

public enum FlipLayoutVariant implements ThemeVariant {
    FAST("fast"),
    SLOW("slow");

    private final String variant;

    FlipLayoutVariant(String variant) {
        this.variant = variant;
    }

    @Override
    public String getVariantName() {
        return variant;
    }
}
