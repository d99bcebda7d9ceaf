/*
 * A popup button whose visibility listeners are registered through the typed addListener call,
 * using a listener type that is also a SerializableEventListener.
 */
package com.torrenex.web.common;

import com.vaadin.event.SerializableEventListener;
import com.vaadin.shared.Registration;

import org.vaadin.hene.popupbutton.PopupButton;

public class CustomPopupButton extends PopupButton {

    public CustomPopupButton(String caption) {
        super(caption);
    }

    /**
     * The returned Registration removes the listener when called.
     */
    public Registration addVisibilityListener(SerializablePopupVisibilityListener listener) {
        return addListener(PopupVisibilityEvent.class, listener, PopupVisibilityListener.popupVisibilityMethod);
    }

    @FunctionalInterface
    public interface SerializablePopupVisibilityListener extends SerializableEventListener, PopupVisibilityListener {
    }
}
