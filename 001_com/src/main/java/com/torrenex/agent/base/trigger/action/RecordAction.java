/*
 * Reads a cap, a record-filtered flag and a reset-data flag once from the config node and passes
 * them unchanged to ProfilerController.setMonitoring on every apply.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class RecordAction extends Action {
    public final static int DEFAULT_CAP = 100000;

    public final static boolean DEFAULT_RECORD_FILTERED = false;

    public final static boolean DEFAULT_RESET_DATA = true;

    private int cap;

    private boolean recordFiltered;

    private boolean resetData;

    public RecordAction(ConfigNode node) {
        // Missing attributes fall back to the public defaults: cap 100000, recordFiltered false
        // and resetData true.
        cap = node.getInt("cap", DEFAULT_CAP);
        recordFiltered = node.getBoolean("recordFiltered", DEFAULT_RECORD_FILTERED);
        resetData = node.getBoolean("resetData", DEFAULT_RESET_DATA);
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.setMonitoring(cap, recordFiltered, resetData);
    }
}
