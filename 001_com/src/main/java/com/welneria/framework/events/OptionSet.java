package com.welneria.framework.events;

/**
 * Enum whose constants are stored under a fixed key and can list all constants of their type.
 * {@link ElementSettings} writes and reads such enums by key.
 */
public interface OptionSet {

    String getKey();

    Enum[] getConstants();
}
