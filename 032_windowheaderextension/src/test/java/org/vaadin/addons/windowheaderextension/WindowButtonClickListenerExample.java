package org.vaadin.addons.windowheaderextension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Example: a listener is called on a click, and survives serialization as it would with its
 * component.
 */
public class WindowButtonClickListenerExample {

    public static void main(String[] args) throws Exception {
        WindowButtonClickListener listener = () -> System.out.println("window button clicked");
        listener.buttonClicked();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(listener);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            WindowButtonClickListener restored = (WindowButtonClickListener) in.readObject();
            System.out.print("after serialization: ");
            restored.buttonClicked();
        }
    }
}
