/*
 * Full-size custom component whose single composition root is the content; getContent casts that
 * root back to the type parameter without a check.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

public class ContentComponent<T extends Component> extends CustomComponent {
    public ContentComponent() {
        setSizeFull();
    }

    public void setContent(T content) {
        setCompositionRoot(content);
    }

    @SuppressWarnings("unchecked")
    public T getContent() {
        return (T) getCompositionRoot();
    }
}
