/*
 * Base dialog that shows a fixed text in a full-size, read-only text area with only the OK button
 * visible, which receives the initial focus. The default size is 70em by 40em, and subclasses
 * supply the title and header.
 */
package com.torrenex.web.application.dialogs;

import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractTextWindow extends ButtonDialog {
    private String text;

    protected AbstractTextWindow(String text) {
        this.text = text;
    }

    @Override
    protected void buildContent(VerticalLayout content) {
        TextArea stackTraceField = new TextArea();
        // The value is set before setReadOnly, and the cursor is then placed at the start of the
        // text.
        stackTraceField.setValue(text);
        stackTraceField.setReadOnly(true);
        stackTraceField.setCursorPosition(0);
        stackTraceField.setSizeFull();
        content.addComponent(stackTraceField);
        // An expand ratio of 1 gives the text area all spare vertical space in the full-size
        // layout.
        content.setExpandRatio(stackTraceField, 1);
        content.setSizeFull();
    }

    @Override
    protected void configureButtons(ButtonBar buttonBar) {
        super.configureButtons(buttonBar);
        buttonBar.setCancelVisible(false);
    }

    @Override
    protected String getDefaultWidth() {
        return "70em";
    }

    @Override
    protected String getDefaultHeight() {
        return "40em";
    }

    @Override
    protected Component.Focusable getInitialFocus() {
        return getButtonBar().getOkButton();
    }
}
