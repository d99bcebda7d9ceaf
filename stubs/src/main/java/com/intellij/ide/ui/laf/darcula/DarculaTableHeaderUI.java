// Stand-in for the IntelliJ platform (not served by any registry): the dark table header UI: a basic table
// header UI that fills the header with its background color.
package com.intellij.ide.ui.laf.darcula;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;

public class DarculaTableHeaderUI extends BasicTableHeaderUI {
    protected void paintBackground(Graphics g, JComponent c) {
        g.setColor(c.getBackground());
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
}
