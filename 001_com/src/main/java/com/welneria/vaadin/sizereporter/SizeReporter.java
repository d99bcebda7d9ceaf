package com.welneria.vaadin.sizereporter;

import com.vaadin.server.AbstractExtension;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.welneria.vaadin.sizereporter.client.SizeReporterRpc;

/**
 * Extension that has the browser report the rendered size of a component. The size is -1 until
 * the first report.
 */
public class SizeReporter extends AbstractExtension {

    private int width = -1;
    private int height = -1;

    public SizeReporter(AbstractComponent component) {
        registerRpc((SizeReporterRpc) (newWidth, newHeight) -> {
            width = newWidth;
            height = newHeight;
            fireEvent(new ComponentResizeEvent((Component) getParent(), newWidth, newHeight));
        });
        extend(component);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Registration addResizeListener(ComponentResizeListener listener) {
        return addListener(ComponentResizeEvent.class, listener, ComponentResizeListener.SIZE_CHANGED_METHOD);
    }
}
