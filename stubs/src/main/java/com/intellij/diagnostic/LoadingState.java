// Stand-in for the IntelliJ platform (not served by any registry): the stages of startup.
package com.intellij.diagnostic;

public enum LoadingState {
    CONFIGURATION_STORE_INITIALIZED
}
