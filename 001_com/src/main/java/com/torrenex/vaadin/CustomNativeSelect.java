package com.torrenex.vaadin;

import com.vaadin.ui.NativeSelect;

/**
 * A native select whose captions come from an overridable method and can be sent again when they
 * change.
 */
public class CustomNativeSelect<T> extends NativeSelect<T> {

    public CustomNativeSelect(String caption) {
        super(caption);
    }

    protected String getItemCaption(T item) {
        return String.valueOf(item);
    }

    /**
     * Sends the items again, so captions that depend on e.g. the window width are shown anew.
     */
    public void updateInitialItems() {
        getDataCommunicator().reset();
    }
}
