// Stand-in for JIDE (not served by any registry): the header delegate of sortable tables; the
// JDK's header mouse handler, which the UI calls first, already sorts by the clicked column.
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;

public class BasicSortableTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public BasicSortableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }
}
