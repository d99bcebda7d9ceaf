// Stand-in for JIDE (not served by any registry): a table header UI with a delegate.
package com.jidesoft.plaf;

public interface DelegateTableHeaderUI {
    TableHeaderUIDelegate getHeaderUIDelegate();
}
