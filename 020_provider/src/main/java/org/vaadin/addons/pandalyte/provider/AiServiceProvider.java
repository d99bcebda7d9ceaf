/*
 * Defines one operation that turns a request string into a map of named results.
 */
package org.vaadin.addons.pandalyte.provider;

import java.util.Map;

public interface AiServiceProvider {

    /**
     * The interface sets no keys, value types or null handling for the returned map.
     */
    Map<String, Object> processRequest(String request);

}
