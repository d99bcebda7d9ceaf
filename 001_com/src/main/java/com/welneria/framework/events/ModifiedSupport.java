package com.welneria.framework.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the modified flag of an editor and tells its listeners when it is modified.
 */
public class ModifiedSupport implements Serializable {

    private final List<ModifiedListener> listeners = new ArrayList<>();
    private boolean modified;

    public void addListener(ModifiedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ModifiedListener listener) {
        listeners.remove(listener);
    }

    public void fireModified() {
        modified = true;
        for (ModifiedListener listener : new ArrayList<>(listeners)) {
            listener.modified();
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void reset() {
        modified = false;
    }
}
