/*
 * A div component that shows the fixed text Hello.
 */
package org.vaadin.addons.zirius;

import com.vaadin.flow.component.html.Div;

public class TheAddon extends Div {

    public TheAddon() {
        setText("Hello");
    }
}
