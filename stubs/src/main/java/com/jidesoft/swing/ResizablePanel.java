// Stand-in for JIDE (not served by any registry): the panel that holds a lightweight popup.
package com.jidesoft.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ResizablePanel extends JPanel {
    public ResizablePanel() {
        super(new BorderLayout());
    }
}
