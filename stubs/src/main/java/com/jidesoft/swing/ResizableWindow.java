// Stand-in for JIDE (not served by any registry): the window that holds a heavyweight popup.
package com.jidesoft.swing;

import java.awt.Window;

import javax.swing.JWindow;

public class ResizableWindow extends JWindow {
    public ResizableWindow(Window owner) {
        super(owner);
    }
}
