package com.welneria.framework.events;

/**
 * Option with a storage key and a description for display.
 */
public interface KeyedOption {

    String getKey();

    String getDescription();
}
