// Stand-in for install4j (not served by any registry): starts an application of the installation by
// its id. No installation with launchable applications exists, so every launch fails.
package com.install4j.api.launcher;

import java.io.IOException;

public class ApplicationLauncher {
    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
        throw new IOException("No installed application with id " + id);
    }
}
