/*
 * Lists three clock variants, each mapped to a fixed lowercase name returned by getVariantName.
 */
package org.vaadin.addons.clock;

public enum ClockVariant {

    LUMO("lumo"),
    AURA("aura"),
    DARK("dark");

    private final String variant;

    ClockVariant(String variant){
        this.variant = variant;
    }

    public String getVariantName(){
        return this.variant;
    }
}
