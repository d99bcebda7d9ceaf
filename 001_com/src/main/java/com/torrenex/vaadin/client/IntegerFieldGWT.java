/*
 * Text field that accepts only digits, plus minus signs when allowNegative is set, by cleaning its
 * own text after each key press and then putting the cursor back within bounds.
 */
package com.torrenex.vaadin.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.vaadin.client.ui.VTextField;

public class IntegerFieldGWT extends VTextField {

    private boolean allowNegative = false;

    public IntegerFieldGWT() {
        this.addKeyPressHandler(new KeyPressHandler() {
            @Override
            public void onKeyPress(KeyPressEvent keyPressEvent) {
                // Strip invalid characters once the key press has been applied to the text
                Scheduler.get().scheduleDeferred(new ScheduledCommand() {
                    @Override
                    public void execute() {
                        String originalText = IntegerFieldGWT.this.getText();
                        int cursorPos = IntegerFieldGWT.this.getCursorPos();
                        
                        // The pattern is rebuilt on every key press, so a later setAllowNegative
                        // call takes effect at once; with allowNegative false it is [^0-9]+, so
                        // "1a2-3" becomes "123".
                        String regExp = "[^0-9" + (allowNegative ? "\\-" : "") + "]+";
                        String strippedText = originalText.replaceAll(regExp, "");

                        IntegerFieldGWT.this.setText(strippedText);
                        // Stripping can shorten the text, so the cursor is clamped; a cursor at 5
                        // in "12ab3" ends at 3 in "123".
                        IntegerFieldGWT.this.setCursorPos(Math.min(cursorPos, strippedText.length()));
                    }
                });
            }
        });
    }

    public void setAllowNegative(boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

}
