package org.vaadin.addons.asyntai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the JavaScript that {@link AsyntaiChat} runs on attach and that
 * {@link AsyntaiServiceInitListener} puts into every page. Every value is written as a JSON
 * literal with {@code <}, {@code >} and {@code &} escaped, so it stays inside its string in
 * {@code executeJs} and in an inline {@code <script>}.
 */
final class WidgetScript {

    /** "asyntai_" followed by letters and digits, for example asyntai_1a2b3c4d5e6f. */
    private static final Pattern WIDGET_ID = Pattern.compile("asyntai_[A-Za-z0-9]+");

    private static final ObjectMapper JSON = new ObjectMapper();

    private WidgetScript() {
    }

    static boolean isValidWidgetId(String widgetId) {
        return widgetId != null && WIDGET_ID.matcher(widgetId).matches();
    }

    /** Puts the context where the widget reads it once loaded; run before {@link #loader}. */
    static String userContext(Map<String, Object> userContext) {
        return "window.asyntaiUserContext = " + json(userContext) + ";";
    }

    /**
     * Appends the widget script with its ID to the body. A page that already holds the tag keeps
     * it, so attaching the component again does not load the widget twice.
     */
    static String loader(String widgetId, String scriptUrl) {
        return "if (!document.querySelector('script[data-asyntai-id]')) {"
                + " const script = document.createElement('script');"
                + " script.async = true;"
                + " script.src = " + json(scriptUrl) + ";"
                + " script.setAttribute('data-asyntai-id', " + json(widgetId) + ");"
                + " document.body.appendChild(script);"
                + " }";
    }

    private static String json(Object value) {
        try {
            return JSON.writeValueAsString(value)
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e")
                    .replace("&", "\\u0026")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not convertible to JSON: " + value, e);
        }
    }
}
