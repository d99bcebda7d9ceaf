package org.vaadin.addons.webcam;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;

/**
 * The camera element inside {@link Webcam}: a preview of the user's camera. Its value is the last
 * captured image as a data URL, or null before the first capture.
 */
@Tag("webcam-component")
@JsModule("./webcam-component.js")
public class WebcamComponent extends AbstractSinglePropertyField<WebcamComponent, String>
        implements Focusable<WebcamComponent> {

    public WebcamComponent() {
        super("value", null, true);
    }

    /** Width of the preview and of the captured image, in pixels. */
    public void setWidth(int width) {
        getElement().setProperty("width", width);
    }

    /** Height of the preview and of the captured image, in pixels. */
    public void setHeight(int height) {
        getElement().setProperty("height", height);
    }

    /** Whether the capture button is shown under the preview. */
    public void setControls(boolean controls) {
        getElement().setProperty("controls", controls);
    }
}
