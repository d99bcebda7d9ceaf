package com.torrenex.web.application.events;

/**
 * A view that reloads its data on the periodic refresh.
 */
public interface ConfigSection {
    void refreshTriggered();
}
