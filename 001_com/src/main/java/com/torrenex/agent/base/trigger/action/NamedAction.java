package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * An action on the probe or class given by the name attribute.
 */
public abstract class NamedAction extends Action {
    protected String name;

    protected NamedAction(ConfigNode node) {
        name = node.getAttribute("name", "");
    }
}
