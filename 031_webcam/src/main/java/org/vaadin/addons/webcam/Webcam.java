/*
 * Wraps a WebcamComponent in a form field whose String value mirrors the inner component's value.
 * Inner changes update this field's model value, setting this field's value pushes it down to the
 * inner component, and size and controls are passed straight through.
 */
package org.vaadin.addons.webcam;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.customfield.CustomField;

import java.io.Serializable;

public class Webcam extends CustomField<String> {

    /**
     * Created once per field; every delegated call and listener below targets this instance.
     */
    WebcamComponent webcam = new WebcamComponent();

    public Webcam() {
        this(null);
    }

    public Webcam(String label) {
        setLabel(label);
        // The 640 by 480 default size is applied to the inner component, not to this field.
        setWidth(640);
        setHeight(480);
        add(webcam);
        // Re-fire the inner component's focus, blur and value events as this field's own
        webcam.addFocusListener((ComponentEventListener<FocusNotifier.FocusEvent<WebcamComponent>> & Serializable) (e) -> fireEvent(new FocusNotifier.FocusEvent(this, e.isFromClient())));
        webcam.addBlurListener((ComponentEventListener<BlurNotifier.BlurEvent<WebcamComponent>> & Serializable) (e) -> fireEvent(new BlurNotifier.BlurEvent(this, e.isFromClient())));
        // The true flag marks the change as coming from the client.
        webcam.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<WebcamComponent, String>> & Serializable) (e) -> setModelValue(e.getValue(), true));
    }

    public void setWidth(int width) {
        webcam.setWidth(width);
    }

    public void setHeight(int height) {
        webcam.setHeight(height);
    }

    public void setControls(boolean controls) {
        webcam.setControls(controls);
    }

    @Override
    protected String generateModelValue() {
        // Reads the inner component's current value each time instead of keeping a separate copy.
        return webcam.getValue();
    }

    @Override
    protected void setPresentationValue(String newPresentationValue) {
        webcam.setValue(newPresentationValue);
    }
}
