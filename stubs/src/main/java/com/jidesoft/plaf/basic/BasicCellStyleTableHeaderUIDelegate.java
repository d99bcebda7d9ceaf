// Stand-in for JIDE (not served by any registry): the header delegate that paints
// each column header with its renderer and sizes the header to the tallest one. It resizes and
// moves columns on press and drag through the header UI's own Swing mouse handler, whose release
// the UI calls itself.
package com.jidesoft.plaf.basic;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BasicCellStyleTableHeaderUIDelegate implements TableHeaderUIDelegate {
    protected final JTableHeader header;
    protected final CellRendererPane rendererPane;
    // one handler from press to release: it keeps the press's offset for the drags
    private BasicTableHeaderUI.MouseInputHandler handler;

    public BasicCellStyleTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        this.header = header;
        this.rendererPane = rendererPane;
    }

    public void paint(Graphics g, JComponent c) {
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
            Rectangle r = header.getHeaderRect(i);
            rendererPane.paintComponent(g, getRendererComponent(i), header, r.x, r.y, r.width, r.height, true);
        }
        rendererPane.removeAll();
    }

    public Dimension getPreferredSize(JComponent c) {
        int height = 0;
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++) {
            height = Math.max(height, getRendererComponent(i).getPreferredSize().height);
        }
        return new Dimension(header.getColumnModel().getTotalColumnWidth(), height);
    }

    private Component getRendererComponent(int column) {
        TableColumn tc = header.getColumnModel().getColumn(column);
        TableCellRenderer renderer = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : header.getDefaultRenderer();
        return renderer.getTableCellRendererComponent(header.getTable(), tc.getHeaderValue(), false, false, -1, column);
    }

    @Override
    public void uninstallAllListeners() {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        handler = ((BasicTableHeaderUI) header.getUI()).new MouseInputHandler();
        handler.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        handler.mouseDragged(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
