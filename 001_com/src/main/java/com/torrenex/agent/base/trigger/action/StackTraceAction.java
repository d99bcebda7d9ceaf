package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.trigger.Listener;
import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * printMethodInvocation: prints each invocation of the watched method to the trigger log, with the
 * stack trace if printStackTrace is set.
 */
public class StackTraceAction extends ListenerAction {

    public StackTraceAction(ConfigNode node) {
        super(new InvocationPrinter(node.getBoolean(ConfigKeys.PRINT_STACK_TRACE, false)));
    }

    private static class InvocationPrinter implements Listener {
        private final boolean printStackTrace;

        InvocationPrinter(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        @Override
        public void onEnter(Class target, MethodIdentifier method, Object thiz, Object[] parameters) {
            String text = "Method invocation: " + method.getClassName().replace('/', '.') + "." + method.getMethodName() + method.getSignature();
            if (printStackTrace) {
                new Throwable(text).printStackTrace(LogWriter.writer);
            } else {
                LogWriter.writer.println(text);
            }
        }

        @Override
        public void onExit(Class target, MethodIdentifier method, Object thiz) {
        }

        @Override
        public void onException(Class target, MethodIdentifier method, Throwable ex) {
        }
    }
}
