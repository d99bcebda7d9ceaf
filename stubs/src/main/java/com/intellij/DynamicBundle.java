// Stand-in for the IntelliJ platform (not served by any registry): language bundles; only the extension point of the
// language bundles.
package com.intellij;

import com.intellij.openapi.extensions.ExtensionPointName;

public class DynamicBundle {
    public static class LanguageBundleEP {
        public static final ExtensionPointName<LanguageBundleEP> EP_NAME = new ExtensionPointName<>("com.intellij.languageBundle");
    }
}
