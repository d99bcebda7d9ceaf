package com.welneria.framework.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/** The sortable header hands press and drag to its delegate, which resizes and moves columns. */
class SortableTableHeaderUITest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static void mouse(JTableHeader header, int id, int x) {
        header.dispatchEvent(new MouseEvent(header, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void dragsResizeTheSecondColumnAndMoveTheFirst() {
        JTable table = new JTable(1, 3);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JTableHeader header = table.getTableHeader();
        header.setUI(new SortableDelegateTableHeaderUI());
        // the border between the second and the third column (75 pixels each), dragged 40 to the right
        mouse(header, MouseEvent.MOUSE_PRESSED, 149);
        mouse(header, MouseEvent.MOUSE_DRAGGED, 169);
        mouse(header, MouseEvent.MOUSE_DRAGGED, 189);
        mouse(header, MouseEvent.MOUSE_RELEASED, 189);
        assertEquals(115, table.getColumnModel().getColumn(1).getWidth());
        // the first column's header dragged past half of the second: one place to the right
        mouse(header, MouseEvent.MOUSE_PRESSED, 30);
        mouse(header, MouseEvent.MOUSE_DRAGGED, 60);
        mouse(header, MouseEvent.MOUSE_DRAGGED, 100);
        mouse(header, MouseEvent.MOUSE_RELEASED, 100);
        assertEquals(1, table.getColumnModel().getColumn(0).getModelIndex());
        assertEquals(0, table.getColumnModel().getColumn(1).getModelIndex());
    }
}
