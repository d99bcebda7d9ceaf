/*
 * Works on URL-like strings. abbreviate hands path masking to NumericIdMasker. parseQuery turns a
 * query string into a map from each decoded key to all its decoded values, in first-seen key
 * order. getParameter reparses the query on every call and returns the first value for a name.
 */
package com.torrenex.agent.base.api.probe;

import com.torrenex.agent.base.util.NumericIdMasker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UrlParams {

    /**
     * abbreviates URL like strings with {@link NumericIdMasker}
     */
    public static String abbreviate(String abbreviated, int i, int length, boolean identifyUrls) {
        // Null and empty input come back as is, without calling the masker.
        if (abbreviated == null || abbreviated.length() == 0) {
            return abbreviated;
        }
        StringBuilder builder = new StringBuilder();
        NumericIdMasker.appendMaskedPath(builder, abbreviated, i, length, identifyUrls, NumericIdMasker.ID_PLACEHOLDER, false);
        return builder.toString();
    }

    /**
     * Gets a request parameter from an url query string
     */
    public static String getParameter(String name, String query) {
        // Returns null if the name is absent, and "" if it appears without a value; for example,
        // "a=1&a=2" gives "1". A null query throws NullPointerException from split.
        Map<String, List<String>> params = parseQuery(query);
        List<String> values = params.get(name);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    public static Map<String, List<String>> parseQuery(String query) {
        LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        // An empty query yields one empty pair, so "" maps to [""]. A pair with no '=', or with
        // '=' first, becomes the key raw and undecoded; for example, "x&y=%41" gives {x=[""],
        // y=["A"]}.
        for (String pair : query.split("&")) {
            int idx = pair.indexOf("=");
            try {
                String key = idx > 0 ?
                        URLDecoder.decode(pair.substring(0, idx), "UTF-8") :
                        pair;
                List<String> values = getOrCreateValues(key, params);
                // The key's list exists before the value is decoded. A malformed value escape
                // therefore leaves the key mapped to an empty list, and the isEmpty check in
                // getParameter turns that into null.
                values.add(idx > 0 && pair.length() > idx + 1 ?
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8") :
                        "");
            } catch (UnsupportedEncodingException ex) {
            } catch (IllegalArgumentException ex) {
            }
        }
        return params;
    }

    /**
     * Puts happen only for new keys, so the LinkedHashMap keeps the order keys first appeared; a
     * repeated key appends to its existing list.
     */
    @NotNull
    private static List<String> getOrCreateValues(String key, Map<String, List<String>> params) {
        List<String> values = params.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(key, values);
        }
        return values;
    }

}
