/*
 * Variant of SortableTableHeaderUI whose fallback delegate is JIDE's sortable header delegate; a
 * CellStyleTableHeader still gets its configured delegate first, because only createBasicDelegate
 * is overridden.
 */
package com.welneria.framework.laf;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicSortableTableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SortableDelegateTableHeaderUI extends SortableTableHeaderUI {

    public static ComponentUI createSortableUI(JComponent c) {
        return new SortableDelegateTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createBasicDelegate() {
        return new BasicSortableTableHeaderUIDelegate(header, rendererPane);
    }
}
