// Stand-in for the IntelliJ platform (not served by any registry): records the current startup stage.
package com.intellij.diagnostic;

public class StartUpMeasurer {
    private static LoadingState currentState;

    public static void setCurrentState(LoadingState state) {
        currentState = state;
    }
}
