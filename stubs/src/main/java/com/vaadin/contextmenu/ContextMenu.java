// Stand-in for the Vaadin 8 context menu add-on (not served by any registry): keeps its items and
// runs their commands. Server side only: the items are MenuBar items, shown in a small
// Window at the given position; a context click on the parent opens it when autoOpen is set.
package com.vaadin.contextmenu;

import com.vaadin.event.ContextClickEvent;
import com.vaadin.event.EventRouter;
import com.vaadin.event.SerializableEventListener;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.util.ReflectTools;

import java.lang.reflect.Method;
import java.util.EventObject;

public class ContextMenu extends EventRouter {

    private final AbstractComponent parent;
    private final MenuBar.MenuItem root = new MenuBar().addItem("", null);
    private Window window;

    public ContextMenu(AbstractComponent parent, boolean autoOpen) {
        this.parent = parent;
        if (autoOpen) {
            parent.addContextClickListener(this::contextClicked);
        }
    }

    private void contextClicked(ContextClickEvent event) {
        fireEvent(new ContextMenuOpenListener.ContextMenuOpenEvent(this, event));
        open(event.getClientX(), event.getClientY());
    }

    public MenuBar.MenuItem addItem(String caption, MenuBar.Command command) {
        return root.addItem(caption, command);
    }

    public MenuBar.MenuItem addItem(String caption, Resource icon, MenuBar.Command command) {
        return root.addItem(caption, icon, command);
    }

    public MenuBar.MenuItem addSeparator() {
        return root.addSeparator();
    }

    public void removeItems() {
        root.removeChildren();
    }

    /** Shows the visible items at the given position of the browser window. */
    public void open(int x, int y) {
        if (window != null) {
            window.close();
        }
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setSpacing(false);
        for (MenuBar.MenuItem item : root.getChildren()) {
            if (!item.isVisible()) {
                continue;
            }
            if (item.isSeparator()) {
                layout.addComponent(new Label("<hr/>", ContentMode.HTML));
                continue;
            }
            String caption = item.isCheckable() ? (item.isChecked() ? "\u2611 " : "\u2610 ") + item.getText() : item.getText();
            Button button = new Button(caption, item.getIcon());
            button.addStyleName(ValoTheme.BUTTON_BORDERLESS);
            button.setEnabled(item.isEnabled());
            button.addClickListener(e -> select(item));
            layout.addComponent(button);
        }
        if (layout.getComponentCount() == 0) {
            return;
        }
        window = new Window(null, layout);
        window.setResizable(false);
        window.setDraggable(false);
        window.addStyleName("context-menu");
        window.setPosition(x, y);
        UI ui = parent.getUI() != null ? parent.getUI() : UI.getCurrent();
        ui.addWindow(window);
    }

    private void select(MenuBar.MenuItem item) {
        window.close();
        window = null;
        if (item.isCheckable()) {
            item.setChecked(!item.isChecked());
        }
        if (item.getCommand() != null) {
            item.getCommand().menuSelected(item);
        }
    }

    public interface ContextMenuOpenListener extends SerializableEventListener {
        Method MENU_OPENED = ReflectTools.findMethod(ContextMenuOpenListener.class, "onContextMenuOpen",
                ContextMenuOpenEvent.class);

        void onContextMenuOpen(ContextMenuOpenEvent event);

        class ContextMenuOpenEvent extends EventObject {
            private final ContextClickEvent contextClickEvent;

            public ContextMenuOpenEvent(ContextMenu contextMenu, ContextClickEvent contextClickEvent) {
                super(contextMenu);
                this.contextClickEvent = contextClickEvent;
            }

            public ContextMenu getContextMenu() {
                return (ContextMenu) getSource();
            }

            public ContextClickEvent getContextClickEvent() {
                return contextClickEvent;
            }
        }
    }
}
