package com.torrenex.vaadin.client;

import com.torrenex.vaadin.IntegerField;
import com.torrenex.vaadin.shared.IntegerFieldState;
import com.vaadin.client.communication.StateChangeEvent;
import com.vaadin.client.ui.textfield.TextFieldConnector;
import com.vaadin.shared.ui.Connect;

@Connect(IntegerField.class)
public class IntegerFieldConnector extends TextFieldConnector {

    @Override
    public IntegerFieldGWT getWidget() {
        return (IntegerFieldGWT) super.getWidget();
    }

    @Override
    public IntegerFieldState getState() {
        return (IntegerFieldState) super.getState();
    }

    @Override
    public void onStateChanged(StateChangeEvent stateChangeEvent) {
        super.onStateChanged(stateChangeEvent);
        getWidget().setAllowNegative(getState().allowNegative);
    }
}
