/*
 * Table header UI that keeps the Darcula header background but hands painting, preferred size and
 * mouse input to a JIDE TableHeaderUIDelegate. installDefaults creates the delegate and
 * uninstallDefaults releases it. A class named in UIDefaults for a CellStyleTableHeader is
 * preferred, and createBasicDelegate is the fallback. The mouse handler forwards events to the
 * delegate while it exists and the header is enabled. setRolloverColumn reports rollover changes.
 */
package com.welneria.framework.laf;

import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderUI;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.plaf.DelegateTableHeaderUI;
import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import com.jidesoft.utils.ReflectionUtils;
import com.jidesoft.utils.SystemInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;

public class SortableTableHeaderUI extends DarculaTableHeaderUI implements DelegateTableHeaderUI {

    public static ComponentUI createTableHeaderUI(JComponent c) {
        return new SortableTableHeaderUI();
    }
    
    /**
     * Null before installDefaults and after uninstallDefaults.
     */
    protected TableHeaderUIDelegate delegate;
    
    @Override
    protected void installDefaults() {
        // Relies on header and rendererPane, which BasicTableHeaderUI.installUI sets before it
        // calls installDefaults.
        delegate = createDelegate();
        super.installDefaults();
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
        // The delegate's listeners are removed before the reference is dropped, and
        // getHeaderUIDelegate returns null from here on.
        delegate.uninstallAllListeners();
        delegate = null;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // super.paint is not called: this draws only the Darcula background, and the delegate
        // draws the header content when it is a BasicCellStyleTableHeaderUIDelegate.
        paintBackground(g, c);
        if (delegate instanceof BasicCellStyleTableHeaderUIDelegate) {
            ((BasicCellStyleTableHeaderUIDelegate) delegate).paint(g, c);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Any other kind of delegate falls back to the Darcula preferred size.
        return (delegate instanceof BasicCellStyleTableHeaderUIDelegate ? ((BasicCellStyleTableHeaderUIDelegate) delegate).getPreferredSize(c) : super.getPreferredSize(c));
    }

    private TableHeaderUIDelegate createCellStyleDelegate() {
        if (header instanceof CellStyleTableHeader) {
            UIDefaults defaults = UIManager.getDefaults();
            // The header's delegate class ID keys a class name in UIDefaults; a missing or
            // non-string entry, or a created object that is not a TableHeaderUIDelegate, yields
            // null.
            Object className = defaults.get(((CellStyleTableHeader) header).getUIDelegateClassID());
            if (className instanceof String) {
                // The named class needs a constructor taking a JTableHeader and a
                // CellRendererPane.
                Object delegate = ReflectionUtils.createInstance((String) className, new Class[]{JTableHeader.class, CellRendererPane.class}, new Object[]{header, rendererPane});
                if (delegate instanceof TableHeaderUIDelegate) {
                    return (TableHeaderUIDelegate) delegate;
                }
            }
        }

        return null;
    }
    /**
     * Creates the table header UI delegate. Derived class can override this method to create a customized delegate class.
     *
     * @return the delegate
     */
    protected TableHeaderUIDelegate createDelegate() {
        TableHeaderUIDelegate delegate = createCellStyleDelegate();
        if (delegate != null) {
            return delegate;
        }
        return createBasicDelegate();
    }

    /**
     * Hook for subclasses that need a different fallback delegate.
     */
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }
    
    /**
     * Return the delegated UI for this table header UI.
     *
     * @return the delegate
     */
    public TableHeaderUIDelegate getHeaderUIDelegate() {
        return delegate;
    }
    
    /**
     * -1 means no column is under the mouse.
     */
    private int rolloverColumn = -1;

    public int getRolloverColumn() {
        return rolloverColumn;
    }
    
    public void setRolloverColumn(int rolloverColumn) {
        // An unchanged value is ignored; a change from -1 to 2 stores 2 and, on JDK 6 or later,
        // calls rolloverColumnUpdated(-1, 2).
        if (this.rolloverColumn != rolloverColumn) {
            int oldRolloverColumn = this.rolloverColumn;
            this.rolloverColumn = rolloverColumn;
            if (SystemInfo.isJdk6Above()) {
                rolloverColumnUpdated(oldRolloverColumn, this.rolloverColumn);
            }
        }
    }
    
    @Override
    protected MouseInputListener createMouseInputListener() {
        return new DelegatingMouseHandler();
    }

    /**
     * Wraps the base handler so the delegate sees each mouse event while the header is enabled;
     * pressed and dragged events skip the base handler entirely.
     */
    public class DelegatingMouseHandler extends BasicTableHeaderUI.MouseInputHandler {

        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            if (delegate != null && header.isEnabled()) delegate.mouseClicked(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (delegate != null && header.isEnabled()) delegate.mousePressed(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            if (delegate != null && header.isEnabled()) delegate.mouseMoved(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (delegate != null && header.isEnabled()) delegate.mouseDragged(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (delegate != null && header.isEnabled()) delegate.mouseReleased(e);
            // The delegate handles the release before the base handler does.
            super.mouseReleased(e);
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
            super.mouseEntered(evt);
            if (delegate != null && header.isEnabled()) delegate.mouseEntered(evt);
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            super.mouseExited(evt);
            if (delegate != null && header.isEnabled()) delegate.mouseExited(evt);
        }
    }
}
