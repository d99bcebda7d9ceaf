// Stand-in for the IntelliJ platform (not served by any registry): a message bus topic, named by its listener class.
package com.intellij.util.messages;

public class Topic<L> {
    private final Class<L> listenerClass;

    public Topic(Class<L> listenerClass) {
        this.listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return listenerClass;
    }
}
