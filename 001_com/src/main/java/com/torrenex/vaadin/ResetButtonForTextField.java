package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.ResetButtonServerRpc;
import com.vaadin.server.AbstractExtension;
import com.vaadin.ui.AbstractTextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a reset button into a text field. A click empties the field and then hands the new text to
 * the listeners.
 */
public class ResetButtonForTextField extends AbstractExtension {

    private final List<ResetButtonClickedListener> listeners = new ArrayList<>();

    private ResetButtonForTextField(AbstractTextField field) {
        registerRpc((ResetButtonServerRpc) () -> {
            field.setValue("");
            for (ResetButtonClickedListener listener : new ArrayList<>(listeners)) {
                listener.resetButtonClicked(field.getValue());
            }
        });
        super.extend(field);
    }

    public static ResetButtonForTextField extend(AbstractTextField field) {
        return new ResetButtonForTextField(field);
    }

    public void addResetButtonClickedListener(ResetButtonClickedListener listener) {
        listeners.add(listener);
    }

    @FunctionalInterface
    public interface ResetButtonClickedListener extends Serializable {

        void resetButtonClicked(String text);
    }
}
