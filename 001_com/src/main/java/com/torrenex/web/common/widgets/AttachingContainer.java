/*
 * Full-size content holder that fires the container attach and detach events around each content
 * swap, so listeners registered through SingleComponentContainer learn when a component leaves or
 * enters. The listener methods map straight onto the component's event router, and setContent is
 * the only place events are fired.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;
import com.vaadin.ui.SingleComponentContainer;

public class AttachingContainer extends ContentComponent<Component> implements SingleComponentContainer {

    @Override
    public Registration addComponentAttachListener(ComponentAttachListener listener) {
        return addListener(ComponentAttachEvent.class, listener, ComponentAttachListener.attachMethod);
    }

    @Override
    @Deprecated
    public void removeComponentAttachListener(ComponentAttachListener listener) {
        removeListener(ComponentAttachEvent.class, listener, ComponentAttachListener.attachMethod);
    }

    @Override
    public Registration addComponentDetachListener(ComponentDetachListener listener) {
        return addListener(ComponentDetachEvent.class, listener, ComponentDetachListener.detachMethod);
    }

    @Override
    @Deprecated
    public void removeComponentDetachListener(ComponentDetachListener listener) {
        removeListener(ComponentDetachEvent.class, listener, ComponentDetachListener.detachMethod);
    }

    @Override
    public void setContent(Component content) {
        Component previousContent = getContent();
        // Setting the same component again, or null over null, fires nothing.
        if (previousContent != content) {
            if (previousContent != null) {
                // Detach fires before the root is replaced, so listeners still see the old
                // component in place.
                fireEvent(new ComponentDetachEvent(this, previousContent));
            }

            super.setContent(content);

            if (content != null) {
                fireEvent(new ComponentAttachEvent(this, content));
            }
        }
    }
}
