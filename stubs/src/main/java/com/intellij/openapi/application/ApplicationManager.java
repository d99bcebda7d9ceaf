// Stand-in for the IntelliJ platform (not served by any registry): holds the current application object.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;

public class ApplicationManager {
    private static Application application;

    public static void setApplication(Application application, Disposable parent) {
        ApplicationManager.application = application;
    }

    public static Application getApplication() {
        return application;
    }
}
