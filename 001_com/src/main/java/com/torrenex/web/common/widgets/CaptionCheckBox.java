/*
 * Pairs a check box with a wrapper component that carries a separate caption, while the check box
 * itself keeps its own label text. The wrapper uses this check box as its composition root and
 * passes read-only changes on to it.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

/**
 * A check box whose caption is shown by a wrapping component, separately from
 * the check box label.
 */
public class CaptionCheckBox extends CheckBox implements ComponentSupplier {

    /**
     * Kept here instead of being passed to setCaption, so only the wrapper shows it.
     */
    private String caption;

    public CaptionCheckBox(String caption, String label) {
        super(label);
        this.caption = caption;
    }

    @Override
    public Component createComponent() {
        // Each call builds a new wrapper around the same check box instance.
        return new CheckBoxRowWrapper();
    }

    private class CheckBoxRowWrapper extends CustomComponent {

        public CheckBoxRowWrapper() {
            setCaption(CaptionCheckBox.this.caption);
            addStyleName("row-collapse");
            setCompositionRoot(CaptionCheckBox.this);
        }

        @Override
        public void setReadOnly(boolean readOnly) {
            super.setReadOnly(readOnly);
            // Forwarded so that the wrapper and the check box it wraps stay in the same read-only
            // state.
            CaptionCheckBox.this.setReadOnly(readOnly);
        }
    }
}
