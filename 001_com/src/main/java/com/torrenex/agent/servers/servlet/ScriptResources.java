/*
 * Loads the tracker script from the class path once, when the class initializes, and caches it
 * under a file name that embeds a hash of its content. A missing resource gives empty content, and
 * a read failure is logged and also leaves it empty, so TRACKER_FILE still has an entry. Other
 * names look up as null.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ScriptResources {
    public static final String TRACKER_FILE = "tracker.js";

    private static final int BUFFER_SIZE = 1024;

    /**
     * Filled only by the static initializer and read afterwards.
     */
    private static Map<String, CachedResource> cache = new HashMap<String, CachedResource>();

    public static class CachedResource {
        private final String content;
        private final String name;

        public CachedResource(String content, String name) {
            this.content = content;
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public String getName() {
            return name;
        }

    }

    static {
        loadResource(TRACKER_FILE);
    }

    private static void loadResource(String resourceFile) {
        String content = "";

        try {
            content = readStream(ScriptResources.class.getResourceAsStream(resourceFile));
        } catch (IOException e) {
            LogFacade.log(LogCategory2.COMMON, 0, true, e);
        }

        CachedResource res = new CachedResource(content, versionedName(resourceFile, content));
        cache.put(resourceFile, res);
    }

    public static CachedResource lookup(String resourceFile) {
        return cache.get(resourceFile);
    }

    private static String versionedName(String name, String content) {
        // Splits at the first dot. Example: tracker.js with a content hash of 123 becomes
        // tracker123.js; a name without a dot gets the hash appended.
        int offset = name.indexOf('.');
        String suffix;
        String prefix;
        if (offset < 0) {
            prefix = name;
            suffix = "";
        } else {
            prefix = name.substring(0, offset);
            suffix = name.substring(offset);
        }

        try {
            return prefix + hash(content) + suffix;
        } catch (IOException e) {
            return name + suffix;
        }
    }

    private static int hash(String content) throws IOException {
        return Math.abs(content.hashCode());
    }

    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        try {
            // Decoded as UTF-8 in chunks of 1024 chars; the stream is closed in finally even when
            // reading fails.
            InputStreamReader in = new InputStreamReader(stream, "UTF-8");

            char[] buffer = new char[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        return out.toString();
    }
}
