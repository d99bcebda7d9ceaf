package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * Prints the configured message to the trigger log.
 */
public class MessageAction extends Action {
    private String message;

    public MessageAction(ConfigNode node) {
        message = node.getAttribute("message", "");
    }

    @Override
    public void apply(boolean enter) {
        LogWriter.writer.println(message);
    }
}
