package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * An action on the class whose methods are tracked, given by the name attribute.
 */
public abstract class TypedAction extends NamedAction {

    protected TypedAction(ConfigNode node) {
        super(node);
    }
}
