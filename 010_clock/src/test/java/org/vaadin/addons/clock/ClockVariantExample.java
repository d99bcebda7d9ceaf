package org.vaadin.addons.clock;

/**
 * Example: the variant name of each clock variant.
 */
public class ClockVariantExample {

    public static void main(String[] args) {
        for (ClockVariant variant : ClockVariant.values()) {
            System.out.println(variant + " -> " + variant.getVariantName());
        }
    }
}
