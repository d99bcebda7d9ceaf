package com.torrenex.web.common.widgets;

import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.ItemClickListener;

/**
 * A listener for double clicks on grid items. Besides browser double clicks,
 * two left clicks on the same cell within a short time are treated as a double
 * click. Clicks shortly after a detected double click are ignored.
 */
public abstract class DoubleClickListener<T> implements ItemClickListener<T> {

    /**
     * The maximum time we allow for a user to click twice at an entry
     */
    private static final long DOUBLE_CLICK_MS = 500;

    /**
     * The time after a detected double click during which clicks are ignored
     */
    private static final long DOUBLE_CLICK_DEBOUNCE_MS = 1000;

    /** The last double click as detected */
    private long lastDoubleClickTime = -1;

    /**
     * A value of -1 means there is no pending first click.
     */
    private long lastClickTime = -1;
    private int lastRowIndex;
    private Grid.Column<T, ?> lastColumn;

    /**
     * Called when a double click on an item was detected
     */
    protected abstract void onDoubleClick(Grid.ItemClick<T> event);

    @Override
    public final void itemClick(Grid.ItemClick<T> event) {
        long now = System.currentTimeMillis();
        // Right clicks and any click within one second after a double click clear the pending
        // click and are not reported.
        if (event.getMouseEventDetails().getButton() != MouseEventDetails.MouseButton.LEFT ||
                (lastDoubleClickTime > -1 && (now - lastDoubleClickTime) < DOUBLE_CLICK_DEBOUNCE_MS)) {
            // in case we are right-clicking or if we have just double-clicked
            resetClickState();
        } else if (event.getMouseEventDetails().isDoubleClick()) {
            handleDoubleClick(event);
        } else {
            Grid.Column<T, ?> column = event.getColumn();
            int rowIndex = event.getRowIndex();
            // The second left click counts only if it is on the same row and the same column
            // within 500 ms. For example, clicks at 0 and 400 ms count, but clicks at 0 and 600 ms
            // do not.
            if (lastClickTime > 0 &&
                    (now - lastClickTime) < DOUBLE_CLICK_MS &&
                    rowIndex == lastRowIndex &&
                    column == lastColumn) {
                handleDoubleClick(event);
            } else {
                lastClickTime = now;
                lastRowIndex = rowIndex;
                lastColumn = column;
            }
        }    
    }

    /**
     * The state is reset before the callback, so the next click starts a new pair.
     */
    private void handleDoubleClick(Grid.ItemClick<T> event) {
        resetClickState();
        lastDoubleClickTime = System.currentTimeMillis();
        onDoubleClick(event);
    }

    private void resetClickState() {
        lastClickTime = -1;
    }

}
