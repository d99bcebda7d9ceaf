package com.welneria.vaadin.sizereporter;

import java.lang.reflect.Method;

import com.vaadin.util.ReflectTools;

/**
 * Told when the browser reports a new size of the component.
 */
@FunctionalInterface
public interface ComponentResizeListener {

    Method SIZE_CHANGED_METHOD = ReflectTools.findMethod(ComponentResizeListener.class, "sizeChanged", ComponentResizeEvent.class);

    void sizeChanged(ComponentResizeEvent event);
}
