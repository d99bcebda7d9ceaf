package com.torrenex.agent.base.trigger.action;

/**
 * waitForFinish: divides the actions of a trigger. The actions after it run when the intercepted
 * method has finished, or when a threshold is no longer exceeded. It does nothing itself.
 */
public class BarrierAction extends Action {

    @Override
    public void apply(boolean enter) {
    }
}
