/*
 * A button that the browser shows through the VClickableLabel widget instead of the default button
 * widget. Its constructors pass straight through to Button, so captions and click listeners work
 * as they do for a button.
 */
package org.vaadin.addons.mspapant.clickableLabel;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.ClientWidget;

import org.vaadin.addons.mspapant.clickableLabel.widgetset.client.ui.VClickableLabel;

/**
 * Binds this component to VClickableLabel, which swaps the button style name for its own class.
 */
@ClientWidget(VClickableLabel.class)
public class ClickableLabel extends Button {

    public ClickableLabel() {
    }

    public ClickableLabel(String caption) {
        super(caption);
    }

    @Deprecated
    public ClickableLabel(String caption, Property dataSource) {
        super(caption, dataSource);
    }

    @Deprecated
    public ClickableLabel(String caption, boolean initialState) {
        super(caption, initialState);
    }

    public ClickableLabel(String caption, ClickListener listener) {
        super(caption, listener);
    }

    public ClickableLabel(String caption, Object target, String methodName) {
        super(caption, target, methodName);
    }

}
