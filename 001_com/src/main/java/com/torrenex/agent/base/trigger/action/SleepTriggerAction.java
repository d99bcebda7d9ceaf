/*
 * Waits for a configured delay and then runs its nested actions. apply does this on a new daemon
 * thread, so the caller is not blocked. flush, the DeferredAction entry point, sleeps on the
 * calling thread and runs none of the nested actions.
 */
package com.torrenex.agent.base.trigger.action;

import java.util.ArrayList;
import java.util.List;

import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class SleepTriggerAction extends Action implements DeferredAction {
    public final static int DEFAULT_TIME = 1;

    public final static String DEFAULT_TIME_UNIT = "m";

    private long time;

    private List<Action> actions = new ArrayList<Action>();

    public SleepTriggerAction(ConfigNode node) {
        // The time and timeUnit attributes, defaulting to 1 and "m", are converted to milliseconds
        // by TriggerRegistry.toMillis once, at construction.
        time = TriggerRegistry.toMillis(node.getInt("time", DEFAULT_TIME), node.getAttribute("timeUnit", DEFAULT_TIME_UNIT));
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    @Override
    public void apply(boolean enter) {
        new Thread("_zendeno_trigger_sleep") {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                SleepTriggerAction.this.sleep();
                for (Action action : actions) {
                    // After the single shared delay, each nested action runs in insertion order
                    // and receives the same enter flag.
                    action.apply(enter);
                }
            }
        }.start();
    }

    private void sleep() {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // An interrupt is only printed and ends the wait early; the nested actions still run.
            e.printStackTrace();
        }
    }
    
    @Override
    public void flush() {
        sleep();
        if (!actions.isEmpty()) {
            System.err.println("ZendeNo> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
        }
    }
}
