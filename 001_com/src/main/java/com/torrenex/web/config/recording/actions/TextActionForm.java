/*
 * Base form for actions that carry free text. A subclass calls bindText to add an eight-row text
 * area bound to the action's text. The form reports that it is not required.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.TextAction;
import com.vaadin.data.HasValue;
import com.vaadin.ui.TextArea;

public abstract class TextActionForm<T extends TextAction> extends ActionForm<T> {

    public static final String TEXT = "text";

    protected TextActionForm() {
    }

    /**
     * This class never calls bindText itself, so the text field only appears if a subclass calls
     * it.
     */
    protected void bindText() {
        bindField(createTextArea(), TextAction::getText, TextAction::setText);
    }

    private TextArea createTextArea() {
        TextArea textArea = createTextArea(TEXT, "Text", "Please enter some text");
        textArea.setRows(8);
        return textArea;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    /**
     * Enter starts a new line of the text, so it does not submit the dialog.
     */
    @Override
    public boolean isOkShortcut() {
        return false;
    }

}
