/*
 * Builds a Runnable that sends one HTTP request for a configured webhook, putting the trigger
 * message in place of @TRIGGER@ in header values, form values and the JSON body. The request is
 * only sent when the task runs: parseKeyValues and replacePlaceholders rewrite the configured
 * text, groupByKey turns header pairs into a multi-valued map, and the status code is read back
 * from the handler's connection for the log line. Any Throwable is logged rather than thrown, so
 * whoever runs the task never sees a failure.
 */
package com.torrenex.heap.service;

import com.install4j.runtime.beans.KeyValuePair;
import com.install4j.runtime.beans.actions.net.HttpRequestAction;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import com.torrenex.data.config.triggers.actions.BodyContentType;
import com.torrenex.data.config.triggers.actions.HttpRequestMethod;
import com.torrenex.data.config.triggers.actions.KeyValuePairHelper;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import com.torrenex.server.DatabaseAccess;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WebhookInvoker {
    
    public static final String TRIGGER_PLACEHOLDER = "@TRIGGER@";
    
    /**
     * Each run builds its own replacement map and request handler, so nothing is shared between
     * runs of one task.
     */
    public static @NotNull Runnable createTask(WebhookAction webhookAction, String message) {
        return () -> {
            Map<String, String> replacements = new HashMap<>();
            replacements.put(TRIGGER_PLACEHOLDER, message);
            try {
                TextRequestHandler requestHandler = new TextRequestHandler(3);
                requestHandler.setRequestHeaders(groupByKey(parseKeyValues(webhookAction.getHeaders(), replacements)));
                // The configured timeout is multiplied by 1000 for both the connect and the read
                // timeout, so a value of 5 becomes 5000.
                requestHandler.setConnectTimeout(webhookAction.getTimeout() * 1000);
                requestHandler.setReadTimeout(webhookAction.getTimeout() * 1000);
                requestHandler.setAcceptAllCertificates(webhookAction.isAcceptAllCertificates());
                HttpRequestMethod httpRequestMethod = webhookAction.getHttpRequestMethod();
                List<KeyValuePair> pairs;
                boolean inputAsMultipart;
                // When the method carries a form body but the content type is not FORM_DATA, no
                // form pairs are sent and the multipart flag is set; otherwise the form data is
                // parsed with its placeholders replaced.
                if (httpRequestMethod.isBodyFormData() && webhookAction.getBodyContentType() != BodyContentType.FORM_DATA) {
                    pairs = Collections.emptyList();
                    inputAsMultipart = true;
                } else {
                    pairs = parseKeyValues(webhookAction.getFormData(), replacements);
                    inputAsMultipart = false;
                }
                HttpRequestAction.performRequest(requestHandler, webhookAction.getUrl(), httpRequestMethod.getHttpRequestMethod(), pairs, inputAsMultipart, "application/json", replacePlaceholders(webhookAction.getJson(), replacements));
                // The status is read after performRequest returns, from the connection the handler
                // holds.
                DatabaseAccess.LOG.info("invoked webhook \"" + webhookAction.getUrl() + "\" with status code " + getResponseCodeText(requestHandler.getConnection()));
            } catch (Throwable t) {
                DatabaseAccess.LOG.error("could not invoke webhook \"" + webhookAction.getUrl() + "\"", t);
            }
        };
    }

    /**
     * Returns the HTTP status as text, "<error>" if reading it throws, and "<unknown>" for a
     * connection that is not an HttpURLConnection, null included.
     */
    private static String getResponseCodeText(URLConnection urlConnection) {
        if (urlConnection instanceof HttpURLConnection) {
            try {
                return String.valueOf(((HttpURLConnection)urlConnection).getResponseCode());
            } catch (IOException e) {
                return "<error>";
            }
        } else {
            return "<unknown>";
        }
    }

    /**
     * Only values are rewritten, so a placeholder in a key stays as parsed.
     */
    private static @NotNull List<KeyValuePair> parseKeyValues(String string, Map<String, String> replacements) {
        List<KeyValuePair> keyValuePairs = KeyValuePairHelper.parseKeyValuePairs(string);
        for (KeyValuePair keyValuePair : keyValuePairs) {
            keyValuePair.setValue(replacePlaceholders(keyValuePair.getValue(), replacements));
        }
        return keyValuePairs;
    }

    /**
     * Keeps keys in first-seen order and gathers repeated keys into one list, so two "Accept"
     * pairs become one key with two values.
     */
    private static Map<String, List<String>> groupByKey(List<KeyValuePair> keyValuePairs) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (KeyValuePair keyValuePair : keyValuePairs) {
            values.computeIfAbsent(keyValuePair.getKey(), (key) -> new ArrayList<>()).add(keyValuePair.getValue());
        }
        return values;
    }

    private static String replacePlaceholders(String string, Map<String, String> replacements) {
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            string = string.replace(entry.getKey(), entry.getValue());
        }
        return string;
    }
    
}
