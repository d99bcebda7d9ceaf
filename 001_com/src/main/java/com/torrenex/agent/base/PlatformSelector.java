/*
 * Picks one LegacyJvmSupport implementation at class load from the java.version prefix, and
 * getPlatform hands that same instance to every caller.
 */
package com.torrenex.agent.base;

public class PlatformSelector {
    private static LegacyJvmSupport platform;

    // chooses the implementation by the java.version system property
    static {
        // Any throw, such as a null java.version property or a failing constructor, falls back to
        // LegacyJvmSupport. For example, "1.8.0_292" gives AsyncSupport and "17.0.1" gives
        // ModuleAccessOpener.
        try {
            String v = System.getProperty("java.version");
            if (v.startsWith("1.5")) {
                platform = new LegacyJvmSupport();
            } else if (v.startsWith("1.6")) {
                platform = new HotSpotHeapDumper();
            } else if (v.startsWith("1.7")) {
                platform = new MXBeanHeapDumper();
            } else if (v.startsWith("1.8")) {
                platform = new AsyncSupport();
            } else {
                platform = new ModuleAccessOpener();
            } 
            
        } catch (Throwable ex) {
            platform = new LegacyJvmSupport();
        }
    }

    public static LegacyJvmSupport getPlatform() {
        return platform;
    }
}
