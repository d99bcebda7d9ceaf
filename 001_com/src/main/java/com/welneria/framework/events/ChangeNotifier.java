package com.welneria.framework.events;

/**
 * Source of change notifications.
 */
public interface ChangeNotifier {

    void addChangeListener(ModifiedListener listener);

    void removeChangeListener(ModifiedListener listener);
}
