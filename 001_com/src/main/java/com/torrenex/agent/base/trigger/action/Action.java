package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.stream.ExtendedDataOutput;

import java.io.IOException;

/**
 * An action that a trigger runs. Enter is true when the action runs for the trigger event itself and
 * false when it runs after a waitForFinish barrier, when the intercepted method has finished.
 */
public abstract class Action {

    public abstract void apply(boolean enter);

    /**
     * A terminal action is never nested under a preceding sleep action.
     */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Reads the state written by writeRecordTo; actions configured only from XML have none.
     */
    public void writeTo(ExtendedDataInput in) throws IOException {
    }

    public void writeRecordTo(ExtendedDataOutput out, int version) throws IOException {
    }
}
