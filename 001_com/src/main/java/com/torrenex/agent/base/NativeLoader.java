package com.torrenex.agent.base;

/**
 * NativeLoader loads the agent shared library and starts the agent.
 */
public class NativeLoader {

    /**
     * Set before the library load is attempted, so it stays true even if System.load fails.
     */
    public static boolean loaded;

    /**
     * @param libraryLocation the path of the native library to load, may be null
     * @param optionsString the options passed on to the agent
     */
    static void load(String libraryLocation, String optionsString) {
        loaded = true;
        // With a null location no library is loaded here, but the agent is still initialized.
        if (libraryLocation != null) {
            try {
                // Load failures are only printed; initializeAgent still runs, and native calls may
                // then fail with UnsatisfiedLinkError.
                System.load(libraryLocation);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        AgentBootstrap.initializeAgent(true, optionsString);
    }
}
