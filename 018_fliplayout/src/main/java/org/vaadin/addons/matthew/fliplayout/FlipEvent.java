/*
 * Describes a change of an element's flipped state, keeping the element as the source and whether
 * the user caused the change.
 */
package org.vaadin.addons.matthew.fliplayout;

import com.vaadin.flow.dom.Element;

import java.util.EventObject;

/**
 * Event indicating when the front/back State of a {@link FlipLayout} has changed.
 */
public class FlipEvent extends EventObject {

    private final boolean userOriginated;
    private final boolean value;

    public FlipEvent(Element element, boolean userOriginated) {
        super(element);
        this.userOriginated = userOriginated;
        // Read once when the event is built, and false if the property is unset; later property
        // changes do not alter this value.
        value = element.getProperty("flipped", false);
    }

    public boolean isFlipped() {
        return value;
    }

    public boolean isUserOriginated() {
        return userOriginated;
    }

    @Override
    public Element getSource() {
        return (Element) super.getSource();
    }
}
