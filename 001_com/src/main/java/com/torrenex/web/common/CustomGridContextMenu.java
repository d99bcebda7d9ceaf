/*
 * A grid context menu that lets callers listen for menu openings in only one grid section: header,
 * footer or body. Each listener is wrapped in a plain context-menu open listener, which filters
 * the events and rebuilds a grid open event with this menu as its source.
 */
package com.torrenex.web.common;

import com.vaadin.contextmenu.GridContextMenu;
import com.vaadin.event.SerializableEventListener;
import com.vaadin.shared.ui.grid.GridConstants;
import com.vaadin.ui.Grid;

public class CustomGridContextMenu<T> extends GridContextMenu<T> {

    public CustomGridContextMenu(Grid<T> parent) {
        super(parent);
    }

    public void addHeaderListener(SerializableGridContextMenuOpenListener<T> listener) {
        addGridSectionContextMenuListener(GridConstants.Section.HEADER, listener);
    }

    public void addFooterListener(SerializableGridContextMenuOpenListener<T> listener) {
        addGridSectionContextMenuListener(GridConstants.Section.FOOTER, listener);
    }

    public void addBodyListener(SerializableGridContextMenuOpenListener<T> listener) {
        addGridSectionContextMenuListener(GridConstants.Section.BODY, listener);
    }

    /**
     * Events whose context click is not a GridContextClickEvent are dropped, and so are clicks in
     * other sections. Each call adds a separate wrapper and returns no Registration, so adding the
     * same listener twice makes it run twice.
     */
    private void addGridSectionContextMenuListener(GridConstants.Section section, SerializableGridContextMenuOpenListener<T> listener) {
        addListener(ContextMenuOpenListener.ContextMenuOpenEvent.class, (CustomContextMenu.SerializableContextMenuOpenListener) (event) -> {
            if (event.getContextClickEvent() instanceof Grid.GridContextClickEvent) {
                Grid.GridContextClickEvent contextClickEvent = (Grid.GridContextClickEvent) event.getContextClickEvent();
                if (contextClickEvent.getSection() == section) {
                    listener.onContextMenuOpen(new GridContextMenu.GridContextMenuOpenListener.GridContextMenuOpenEvent(this, contextClickEvent));
                }
            }
        } , ContextMenuOpenListener.MENU_OPENED);
    }

    /**
     * Being functional lets callers pass a lambda to the add methods.
     */
    @FunctionalInterface
    public interface SerializableGridContextMenuOpenListener<T> extends GridContextMenu.GridContextMenuOpenListener<T>, SerializableEventListener {
    }
}
