package com.torrenex.vaadin.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.torrenex.vaadin.ResetButtonForTextField;
import com.torrenex.vaadin.shared.ResetButtonServerRpc;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.ServerConnector;
import com.vaadin.client.extensions.AbstractExtensionConnector;
import com.vaadin.client.ui.VTextField;
import com.vaadin.shared.ui.Connect;

/** Puts a reset button right after the text field's input; a click empties it and tells the server. */
@Connect(ResetButtonForTextField.class)
public class ResetButtonForTextFieldConnector extends AbstractExtensionConnector {

    @Override
    protected void extend(ServerConnector target) {
        final Widget field = ((ComponentConnector) target).getWidget();
        final Element button = Document.get().createSpanElement();
        button.setClassName("v-resetbutton");
        button.setInnerText("\u00d7");
        button.getStyle().setProperty("cursor", "pointer");
        button.getStyle().setProperty("marginLeft", "-1.2em");
        button.getStyle().setProperty("position", "relative");
        DOM.sinkEvents(button, Event.ONCLICK);
        DOM.setEventListener(button, event -> {
            if (field instanceof VTextField) {
                ((VTextField) field).setValue("");
            }
            getRpcProxy(ResetButtonServerRpc.class).resetButtonClicked();
        });
        field.addAttachHandler(event -> {
            Element input = field.getElement();
            if (event.isAttached() && input.getParentElement() != null) {
                input.getParentElement().insertAfter(button, input);
            }
        });
        if (field.isAttached() && field.getElement().getParentElement() != null) {
            field.getElement().getParentElement().insertAfter(button, field.getElement());
        }
    }
}
