// Stand-in for the IntelliJ platform (not served by any registry): a publish-subscribe bus.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
    MessageBus getParent();

    MessageBusConnection connect();

    MessageBusConnection connect(Disposable parentDisposable);

    <L> L syncPublisher(Topic<L> topic);

    void dispose();

    boolean isDisposed();

    boolean hasUndeliveredEvents(Topic<?> topic);

    SimpleMessageBusConnection simpleConnect();
}
