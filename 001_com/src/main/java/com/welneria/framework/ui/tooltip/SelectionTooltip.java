package com.welneria.framework.ui.tooltip;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * A tooltip shown at a given place until it is hidden.
 */
public class SelectionTooltip {
    private final Popup popup;

    private SelectionTooltip(Popup popup) {
        this.popup = popup;
    }

    /**
     * Shows the text at (x, y) in the coordinates of the component.
     */
    public static SelectionTooltip show(String text, Component component, int x, int y) {
        JToolTip tip = new JToolTip();
        tip.setTipText(text);
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, component);
        Popup popup = PopupFactory.getSharedInstance().getPopup(component, tip, p.x, p.y);
        popup.show();
        return new SelectionTooltip(popup);
    }

    public void hide() {
        popup.hide();
    }
}
