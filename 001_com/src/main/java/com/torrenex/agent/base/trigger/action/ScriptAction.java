/*
 * Runs a configured script class against the shared ScriptContextStore instance each time it is
 * applied. The class is instantiated lazily on the first apply through the system class loader.
 * Failures while loading or executing are written to LogWriter.writer and are not rethrown.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.callback.Executable;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class ScriptAction extends Action {
    private String scriptName;

    private Executable script;

    private boolean scriptLoaded = false;

    public ScriptAction(ConfigNode node) {
        final String compiledName = ConfigKeys.getEnabledCompiledClassName(node, "script");
        scriptName = compiledName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void apply(boolean enter) {
        // An empty name means no script is configured, and scriptLoaded prevents a second load
        // attempt.
        if (scriptName.length() != 0 && !scriptLoaded) {
            loadScript();
        }
        if (script != null) {
            try {
                script.execute(ScriptContextStore.getInstance());
            } catch (Throwable t) {
                LogWriter.writer.println("Script " + scriptName + " threw an exception.");
                t.printStackTrace(LogWriter.writer);
            }
        }
    }

    /**
     * Load the script instance
     */
    private void loadScript() {
        try {
            script = (Executable) SessionLoader.instantiateClass(scriptName, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            LogWriter.writer.println("Could not load script " + scriptName);
            e.printStackTrace(LogWriter.writer);
        }
        // This is set even when loading failed, so a bad class is reported once and later applies
        // skip execution because script stays null.
        scriptLoaded = true;
    }
}
