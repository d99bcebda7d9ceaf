package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * An action on recording kinds. Each kind is a child element (telemetry, thread, allocation, cpu,
 * complexity) that counts when present and enabled; allocation and cpu also read resetData.
 */
public abstract class ProfilingFlagsAction extends Action {
    protected boolean telemetry;
    protected boolean thread;
    protected boolean allocation;
    protected boolean allocationReset;
    protected boolean cpu;
    protected boolean cpuReset;
    protected boolean complexity;

    protected ProfilingFlagsAction(ConfigNode node) {
        for (ConfigNode child : node.getChildren()) {
            boolean set = child.getBoolean("enabled", true);
            boolean reset = set && child.getBoolean("resetData", false);
            switch (child.getName()) {
            case "telemetry":
                telemetry = set;
                break;
            case "thread":
                thread = set;
                break;
            case "allocation":
                allocation = set;
                allocationReset = reset;
                break;
            case "cpu":
                cpu = set;
                cpuReset = reset;
                break;
            case "complexity":
                complexity = set;
                break;
            }
        }
    }
}
