package com.torrenex.web.application.events;

import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the data listeners that are shown in a session. A listener that the new one replaces
 * as history target is dropped when the new one is added.
 */
public class DataTriggerManager implements Serializable {
    private final UI application;
    private final List<DataListener> listeners = new ArrayList<>();

    public DataTriggerManager(UI application) {
        this.application = application;
    }

    public synchronized void addListener(DataListener listener) {
        if (listener.isHistoryEnabled()) {
            listeners.removeIf(l -> l != listener && l.isReplaceHistoryTarget(listener));
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    public synchronized void clear() {
        listeners.clear();
    }
}
