// Stand-in for JIDE (not served by any registry): the header delegate that also sorts
// the table by the clicked column, through the table's row sorter.
package com.jidesoft.plaf.basic;

import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class BasicSortableTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public BasicSortableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTable table = header.getTable();
        int column = header.columnAtPoint(e.getPoint());
        if (table != null && table.getRowSorter() != null && column >= 0) {
            table.getRowSorter().toggleSortOrder(table.convertColumnIndexToModel(column));
        }
    }
}
