// Stand-in for JIDE (not served by any registry): the part of a table header UI that a header UI
// hands its mouse events to.
package com.jidesoft.plaf;

import java.awt.event.MouseEvent;

public interface TableHeaderUIDelegate {
    void uninstallAllListeners();

    void mouseClicked(MouseEvent e);

    void mousePressed(MouseEvent e);

    void mouseReleased(MouseEvent e);

    void mouseEntered(MouseEvent e);

    void mouseExited(MouseEvent e);

    void mouseDragged(MouseEvent e);

    void mouseMoved(MouseEvent e);
}
