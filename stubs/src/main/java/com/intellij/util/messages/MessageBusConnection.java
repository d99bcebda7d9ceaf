// Stand-in for the IntelliJ platform (not served by any registry): a subscription handle that can be disposed.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends SimpleMessageBusConnection, Disposable {
}
