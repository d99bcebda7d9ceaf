package com.welneria.vaadin.sizereporter;

import com.vaadin.ui.Component;

/**
 * The size in pixels of a component as rendered in the browser.
 */
public class ComponentResizeEvent extends Component.Event {

    private final int width;
    private final int height;

    public ComponentResizeEvent(Component source, int width, int height) {
        super(source);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
