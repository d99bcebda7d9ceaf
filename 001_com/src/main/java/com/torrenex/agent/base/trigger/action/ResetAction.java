/*
 * Calls ProfilerController.resetCaches on every apply, whatever the enter flag.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

public class ResetAction extends Action {
    @Override
    public void apply(boolean enter) {
        ProfilerController.resetCaches();
    }
}
