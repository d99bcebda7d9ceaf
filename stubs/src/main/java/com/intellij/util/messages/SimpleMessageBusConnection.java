// Stand-in for the IntelliJ platform (not served by any registry): a subscription handle on a message bus.
package com.intellij.util.messages;

public interface SimpleMessageBusConnection {
    <L> void subscribe(Topic<L> topic, L handler) throws IllegalStateException;

    void disconnect();
}
