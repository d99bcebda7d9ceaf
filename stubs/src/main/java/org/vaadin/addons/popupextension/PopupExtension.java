// Stand-in for the PopupExtension add-on for Vaadin 8 (not served by any registry): shows and
// hides its content for a component. Server side only: the content opens in a plain
// Window of the component's UI; anchor, direction and offset are kept but not used for placing.
package org.vaadin.addons.popupextension;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class PopupExtension implements Serializable {

    private final Component target;
    private Component content;
    private Window window;
    private boolean closeOnOutsideMouseClick = true;
    private Alignment anchor;
    private Alignment direction;
    private int offsetX;
    private int offsetY;

    private PopupExtension(Component target) {
        this.target = target;
    }

    public static PopupExtension extend(Component target) {
        return new PopupExtension(target);
    }

    public void setContent(Component content) {
        this.content = content;
        if (window != null) {
            window.setContent(content);
        }
    }

    public void open() {
        if (isOpen()) {
            return;
        }
        UI ui = target.getUI() != null ? target.getUI() : UI.getCurrent();
        window = new Window(null, content);
        window.setResizable(false);
        window.setDraggable(false);
        // The close button stands in for closing on an outside click.
        window.setClosable(closeOnOutsideMouseClick);
        window.addStyleName("popup-extension");
        ui.addWindow(window);
    }

    public void close() {
        if (window != null) {
            window.close();
            window = null;
        }
    }

    public boolean isOpen() {
        return window != null && window.isAttached();
    }

    public void setCloseOnOutsideMouseClick(boolean closeOnOutsideMouseClick) {
        this.closeOnOutsideMouseClick = closeOnOutsideMouseClick;
    }

    public Alignment getAnchor() {
        return anchor;
    }

    public void setAnchor(Alignment anchor) {
        this.anchor = anchor;
    }

    public Alignment getDirection() {
        return direction;
    }

    public void setDirection(Alignment direction) {
        this.direction = direction;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
