// Stand-in for JIDE (not served by any registry): a table header that names, by a UIDefaults key,
// the delegate class of its UI.
package com.jidesoft.grid;

import javax.swing.table.JTableHeader;

public class CellStyleTableHeader extends JTableHeader {
    public static final String UI_DELEGATE_CLASS_ID = "CellStyleTableHeader.uiDelegate";

    public String getUIDelegateClassID() {
        return UI_DELEGATE_CLASS_ID;
    }
}
