package com.torrenex.vaadin.shared;

import com.vaadin.shared.ui.textfield.TextFieldState;

/** State of IntegerField: whether a minus sign may be typed. */
public class IntegerFieldState extends TextFieldState {

    public boolean allowNegative;
}
