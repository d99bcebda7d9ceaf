package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the triggers of a session from its triggers element and keeps them until the next session
 * stops them. Not the server's registry of the same name.
 */
public class TriggerRegistry {
    /**
     * The global switch: no trigger runs actions while it is off.
     */
    public static volatile boolean enabled = true;
    public static final TriggerTracker tracker = new TriggerTracker();
    private static final List<Trigger> triggers = new ArrayList<Trigger>();

    /**
     * Creates the configured triggers. A session loaded again after the first (reload) runs its JVM
     * start actions at once; on the first load they belong to the JVM start itself.
     */
    public static synchronized void start(ConfigNode config, boolean reload) throws IOException {
        if (config == null) {
            return;
        }
        LogWriter.configure(config);
        if (!reload) {
            enabled = config.getBoolean(ConfigKeys.ENABLE_TRIGGERS_ON_STARTUP, true);
        }
        for (ConfigNode elem : config.getChildren()) {
            String type = elem.getName();
            Trigger trigger;
            if (type.equals(ConfigKeys.TIMER)) {
                trigger = new TimerTrigger(elem);
            } else if (type.equals(ConfigKeys.JVM_START)) {
                trigger = new OnceTrigger(elem, !reload);
            } else if (type.equals(ConfigKeys.JVM_STOP)) {
                trigger = new SamplingTrigger(elem);
                tracker.addJvmStop(trigger);
            } else if (type.equals(ConfigKeys.OOM)) {
                // the constructor leaves the VM's heap-dump-on-OOM flag alone; this sets it
                trigger = new OutOfMemoryTrigger(elem);
                trigger.setEnabled(Trigger.getBooleanOption(elem, ConfigKeys.ENABLED, Trigger.ACTIVE));
            } else if (type.equals(ConfigKeys.METHOD_INVOCATION)) {
                RecursionGuardTrigger guard = new RecursionGuardTrigger(elem);
                ConfigNode methods = ConfigKeys.findChildElement(elem, ConfigKeys.METHODS);
                if (methods != null) {
                    for (ConfigNode method : methods.getChildren()) {
                        tracker.addMethod(new MethodIdentifier(method), guard.getGuard());
                    }
                }
                trigger = guard;
            } else {
                trigger = ThresholdRegistry.createThreshold(elem);
            }
            if (trigger != null) {
                triggers.add(trigger);
            }
        }
    }

    /**
     * Stops and forgets all triggers of the current session.
     */
    public static synchronized void stop() {
        for (Trigger trigger : triggers) {
            trigger.stop();
        }
        triggers.clear();
        ThresholdRegistry.clearAll();
        tracker.clear();
    }

    public static void fireJvmStop() {
        tracker.fireJvmStop();
    }

    /**
     * Runs the actions on the calling thread.
     */
    public static void runActionsNow(List<Action> actions) {
        for (Action action : actions) {
            action.apply(true);
        }
    }

    /**
     * Enables or disables the triggers of one group.
     */
    public static synchronized void setTriggerEnabled(boolean enabled, String groupId) {
        for (Trigger trigger : triggers) {
            if (trigger.getGroupId().equals(groupId)) {
                trigger.setEnabled(enabled);
            }
        }
    }

    /**
     * A time in the unit h, m or s, in milliseconds; any other unit counts as milliseconds.
     */
    public static long toMillis(int time, String unit) {
        if (unit.equals(ConfigKeys.HOURS)) {
            return time * 3600000L;
        } else if (unit.equals(ConfigKeys.MINUTES)) {
            return time * 60000L;
        } else if (unit.equals(ConfigKeys.SECONDS)) {
            return time * 1000L;
        }
        return time;
    }
}
