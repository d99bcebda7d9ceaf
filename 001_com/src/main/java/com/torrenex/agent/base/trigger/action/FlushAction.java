/*
 * Calls ProfilerController.startMonitoring on every apply and ignores the enter flag.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

public class FlushAction extends Action {
    @Override
    public void apply(boolean enter) {
        ProfilerController.startMonitoring();
    }
}
