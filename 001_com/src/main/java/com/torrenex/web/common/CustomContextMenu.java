/*
 * A context menu that registers open listeners through the component's own addListener with the
 * MENU_OPENED method. The listener type also extends SerializableEventListener so it fits that
 * call.
 */
package com.torrenex.web.common;

import com.vaadin.contextmenu.ContextMenu;
import com.vaadin.event.SerializableEventListener;
import com.vaadin.ui.AbstractComponent;

public class CustomContextMenu extends ContextMenu {

    public CustomContextMenu(AbstractComponent parent, boolean autoOpen) {
        super(parent, autoOpen);
    }

    /**
     * No Registration is returned, so a listener added here cannot be removed through this method.
     */
    public void addOpenListener(SerializableContextMenuOpenListener listener) {
        addListener(ContextMenuOpenListener.ContextMenuOpenEvent.class, listener, ContextMenuOpenListener.MENU_OPENED);
    }

    public interface SerializableContextMenuOpenListener extends ContextMenuOpenListener, SerializableEventListener {
    }
}
