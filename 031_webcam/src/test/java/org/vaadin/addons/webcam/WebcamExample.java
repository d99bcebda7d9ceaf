package org.vaadin.addons.webcam;

import com.vaadin.flow.dom.Element;
import com.vaadin.flow.internal.nodefeature.ElementPropertyMap;

/** A webcam field whose camera element takes a picture: the field mirrors it and tells its listeners. */
public class WebcamExample {

    /** What the browser sends on a capture: the element's new value property. */
    static void capture(WebcamComponent camera, String dataUrl) throws Exception {
        Element element = camera.getElement();
        ElementPropertyMap.getModel(element.getNode()).deferredUpdateFromClient("value", dataUrl).run();
    }

    public static void main(String[] args) throws Exception {
        Webcam field = new Webcam("Photo");
        field.setControls(false);
        field.addValueChangeListener(e -> System.out.println(
                "field value " + e.getValue() + " (from client: " + e.isFromClient() + ")"));
        Element camera = field.webcam.getElement();
        System.out.println("<" + camera.getTag() + "> " + camera.getProperty("width") + "x"
                + camera.getProperty("height") + ", controls " + camera.getProperty("controls", true));
        capture(field.webcam, "data:image/png;base64,iVBORw0KGgo=");
        System.out.println("getValue() = " + field.getValue());
    }
}
