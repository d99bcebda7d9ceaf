package org.vaadin.addons.pandalyte.provider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example: a provider that answers each request with keyed results (the request and its word
 * count).
 */
public class AiServiceProviderExample {

    public static void main(String[] args) {
        AiServiceProvider provider = request -> {
            Map<String, Object> results = new LinkedHashMap<>();
            results.put("request", request);
            results.put("words", request.trim().split("\\s+").length);
            return results;
        };
        System.out.println(provider.processRequest("summarise this short text"));
    }
}
