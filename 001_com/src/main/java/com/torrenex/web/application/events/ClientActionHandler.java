package com.torrenex.web.application.events;

/**
 * Receives a click on an action link of the browser page: the command and the handle of the
 * row or item it belongs to.
 */
public interface ClientActionHandler {
    void clientSideAction(String command, int handle);
}
