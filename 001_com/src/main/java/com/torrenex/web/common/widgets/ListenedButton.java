package com.torrenex.web.common.widgets;

import com.torrenex.web.common.FocusTarget;
import com.vaadin.ui.Button;

/**
 * A button that is marked as a {@link FocusTarget}
 */
public class ListenedButton extends Button implements FocusTarget {

    /**
     * Only the FocusTarget marker is added; click handling is unchanged from Button.
     */
    public ListenedButton(String caption, ClickListener clickListener) {
        super(caption, clickListener);
    }

}
