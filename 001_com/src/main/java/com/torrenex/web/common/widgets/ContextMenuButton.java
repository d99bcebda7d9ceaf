/*
 * Button that opens its own context menu on a left click, placing it just below the button's
 * bottom-left corner.
 */
package com.torrenex.web.common.widgets;

import com.welneria.vaadin.sizereporter.SizeReporter;
import com.vaadin.contextmenu.ContextMenu;
import com.vaadin.ui.Button;

import java.io.Serializable;

public abstract class ContextMenuButton extends Button {
    public static final String ACTIONS_MARKER = "[actions]";
    private static int idCounter = 0;

    private ContextMenu contextMenu;
    private SizeReporter sizeReporter;

    protected ContextMenuButton(String caption, boolean linkStyle) {
        super(caption);
        setId("cmb" + idCounter++);

        // false leaves the menu off the right-click gesture; only the click listener opens it.
        contextMenu = new ContextMenu(this, false);

        addClickListener((ClickListener & Serializable) this::showContextMenu);

        if (linkStyle) {
            setStyleName("link");
            addStyleName("small-link-button");
        }

        sizeReporter = new SizeReporter(this);
    }

    protected void showContextMenu(ClickEvent event) {
        // Client minus relative coordinates is the button's top-left corner; adding the reported
        // height plus one opens the menu a pixel below, e.g. clientY 120, relativeY 8 and height
        // 30 give y 143.
        contextMenu.open(
            event.getClientX() - event.getRelativeX(),
            event.getClientY() - event.getRelativeY() + sizeReporter.getHeight() + 1
        );
    }

    public ContextMenu getContextMenu() {
        return contextMenu;
    }
}
