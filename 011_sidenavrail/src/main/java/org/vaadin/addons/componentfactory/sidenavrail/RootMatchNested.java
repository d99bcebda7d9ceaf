package org.vaadin.addons.componentfactory.sidenavrail;

/**
 * How the selected path treats the top-level parent when any nested
 * descendant is active.
 */
public enum RootMatchNested {
    /** Root only lights if the root itself is the current route. */
    NONE,
    /** Root lights only in rail mode. */
    ONLY_RAIL,
    /** Root always lights when any descendant is active. */
    ALL
}
