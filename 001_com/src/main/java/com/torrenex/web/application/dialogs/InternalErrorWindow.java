/*
 * Internal-error dialog that shows the given text through AbstractTextWindow with a fixed title
 * and an error header. Its constructor calls initWindow after the superclass has stored the text.
 */
package com.torrenex.web.application.dialogs;

import com.torrenex.web.common.dialog.DialogHeader;

public class InternalErrorWindow extends AbstractTextWindow {

    public InternalErrorWindow(String text) {
        super(text);
        initWindow();
    }

    @Override
    protected String getTitle() {
        return "Internal Error";
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("error.svg", "An internal error has occurred",
                "Please send the stack trace below to" + " support@vendor.example");
    }

}
