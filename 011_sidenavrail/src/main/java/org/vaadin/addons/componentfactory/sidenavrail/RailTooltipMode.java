package org.vaadin.addons.componentfactory.sidenavrail;

/**
 * Tooltip strategy used in rail state.
 */
public enum RailTooltipMode {
    /** No tooltip. */
    NONE,
    /** Vaadin simple tooltip. */
    SIMPLE,
    /** Tooltip rendered with a popover header. */
    POPOVER_HEADER
}
