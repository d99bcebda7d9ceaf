// Stand-in for install4j (not served by any registry): fetches a text over HTTP,
// trying up to the given number of times.
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TextRequestHandler {
    private final int attempts;

    public TextRequestHandler(int attempts) {
        this.attempts = attempts;
    }

    public Response connect(String url) throws IOException, UserCanceledException {
        IOException failure = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try (InputStream in = new URL(url).openStream()) {
                return new Response(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    public static class Response {
        private final String text;

        Response(String text) {
            this.text = text;
        }

        public String getTextResponse() {
            return text;
        }
    }
}
