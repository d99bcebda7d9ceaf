// Stand-in for the Vaadin 8 context menu add-on's Grid menu (not served by any registry): a
// ContextMenu that opens on context clicks in a Grid and hands on the clicked row's item.
package com.vaadin.contextmenu;

import com.vaadin.ui.Grid;

import java.io.Serializable;

public class GridContextMenu<T> extends ContextMenu {

    public GridContextMenu(Grid<T> parent) {
        super(parent, true);
    }

    public interface GridContextMenuOpenListener<T> extends Serializable {

        void onContextMenuOpen(GridContextMenuOpenEvent<T> event);

        class GridContextMenuOpenEvent<T> extends ContextMenuOpenListener.ContextMenuOpenEvent {
            public GridContextMenuOpenEvent(ContextMenu contextMenu, Grid.GridContextClickEvent<T> contextClickEvent) {
                super(contextMenu, contextClickEvent);
            }

            @SuppressWarnings("unchecked")
            public T getItem() {
                return ((Grid.GridContextClickEvent<T>) getContextClickEvent()).getItem();
            }
        }
    }
}
