/*
 * Base grid item; updateItems passes a matching new item to onSelect.
 */
package com.torrenex.web.common.grid;

public abstract class GridItem {
    public void onSelect(GridItem selectedItem) {
    }
}
