package com.torrenex.vaadin;

import com.vaadin.ui.FormLayout;

/**
 * The form layout of the application's forms: captions in a column left of the fields.
 */
public class CustomFormLayout extends FormLayout {
}
