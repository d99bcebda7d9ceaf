package org.vaadin.addons.componentfactory.sidenavrail;

/**
 * Which collapsed parents are eligible for popover rendering.
 */
public enum PopoverOn {
    /** Every collapsed parent (root or nested) gets a popover. */
    ALL_COLLAPSED_ITEMS,
    /**
     * Root-level collapsed parents use popover; nested collapsed
     * parents use inline expansion.
     */
    ONLY_ROOT_COLLAPSED_ITEMS,
    /**
     * Only parents in rail mode use popover; expanded sidebar always
     * uses inline expansion.
     */
    ONLY_RAIL_MODE
}
