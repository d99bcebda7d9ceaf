package org.vaadin.addons.mspapant.clickableLabel;

import java.util.Collections;

import com.vaadin.ui.Button;

/** Example: a click on a ClickableLabel, as the client sends it, reaches its click listener. */
public class ClickableLabelExample {

    public static void main(String[] args) {
        ClickableLabel label = new ClickableLabel("Open", new Button.ClickListener() {
            public void buttonClick(Button.ClickEvent event) {
                System.out.println("clicked " + event.getButton().getCaption());
            }
        });
        label.changeVariables(label, Collections.<String, Object>singletonMap("state", true));
    }
}
