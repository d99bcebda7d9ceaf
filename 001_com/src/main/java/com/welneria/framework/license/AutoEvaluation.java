package com.welneria.framework.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

/**
 * Requests an evaluation key online from the vendor's key service. An evaluation key can be
 * acquired once per product and series; that is remembered in the user preferences. The service
 * address is the system property {@code autoEvaluation.url}.
 */
public class AutoEvaluation {

    private static final String DEFAULT_URL = "https://www.vendor.example/autoEvaluation";
    private static final int TIMEOUT_MILLIS = 15000;

    private AutoEvaluation() {
    }

    public static boolean isAvailable(String product, int series) {
        return !preferences().getBoolean(acquiredKey(product, series), false);
    }

    public static void markAcquired(String product, int series) {
        preferences().putBoolean(acquiredKey(product, series), true);
    }

    /**
     * Posts the product and the parameters filled in by {@code parameters} and returns the reply
     * (the key text). Tries up to {@code attempts} times; the last failure is thrown.
     */
    public static String requestKey(String product, Consumer<Map<String, String>> parameters, int attempts) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("product", product);
        parameters.accept(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        IOException failure = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try {
                return post(new URL(System.getProperty("autoEvaluation.url", DEFAULT_URL)), body.toString());
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static String post(URL url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Key request to " + url + " failed with HTTP status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AutoEvaluation.class);
    }

    private static String acquiredKey(String product, int series) {
        return "evaluation." + product + "." + series;
    }
}
