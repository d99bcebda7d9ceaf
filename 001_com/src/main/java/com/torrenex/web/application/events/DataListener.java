package com.torrenex.web.application.events;

/**
 * A view that shows data and takes part in the browser history.
 */
public interface DataListener {
    boolean isHistoryEnabled();

    boolean isReplaceHistoryTarget(DataListener target);

    DataListener getDelegateHistoryTarget();
}
