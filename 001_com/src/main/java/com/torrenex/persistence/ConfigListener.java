/*
 * Callbacks that ConfigManager invokes after group configs or the global config change.
 */
package com.torrenex.persistence;

import com.torrenex.data.config.GlobalConfig;

public interface ConfigListener {
        public void onGroupConfigsChanged();

        public void onGlobalConfigChanged(GlobalConfig oldConfig, GlobalConfig newConfig);
}
