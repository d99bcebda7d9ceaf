package org.vaadin.addons.componentfactory.sidenavrail;

/**
 * How the popover-header element shapes label / icon.
 */
public enum PopoverHeaderMode {
    /** No header. */
    NONE,
    /** Header shows only the parent label; icon is hidden. */
    LABEL_ONLY,
    /** Header shows only the parent icon; label is hidden. */
    ICON_ONLY,
    /** Header shows both label and icon. */
    FULL
}
