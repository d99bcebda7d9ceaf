package com.welneria.framework.lifecycle;

/**
 * A service that is started after it has been created and its dependencies injected.
 */
public interface Lifecycle {

    void postConstruct();
}
