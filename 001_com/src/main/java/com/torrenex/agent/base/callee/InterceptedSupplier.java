/*
 * Wraps a Supplier so a hook is notified around each get. handle runs before the supplier and
 * returns a state object; handleEvent afterwards receives that state together with the same
 * supplier, executor and task.
 */
package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepName;
import com.torrenex.agent.base.flags.InvocationInfo;
import com.torrenex.agent.base.interception2.ProbeLogger;

import java.util.function.Supplier;

@SuppressWarnings("UnusedDeclaration")
@KeepName
public class InterceptedSupplier implements Supplier {
    private final Supplier supplier;
    private final InvocationInfo hook;
    private final Object executor;
    private final Object task;

    public InterceptedSupplier(Supplier supplier, InvocationInfo hook, Object executor, Object task) {
        this.supplier = supplier;
        this.hook = hook;
        this.executor = executor;
        this.task = task;
    }

    @Override
    public Object get() {
        Object stateObject;
        try {
            stateObject = hook.handle(supplier, executor, task);
        } catch (Throwable t) {
            ProbeLogger.logError(t);
            stateObject = null;
        }
        try {
            return supplier.get();
        } finally {
            // Errors from handleEvent are logged here; otherwise a throw inside finally would
            // replace the supplier's result or exception.
            try {
                hook.handleEvent(stateObject, supplier, executor, task);
            } catch (Throwable t) {
                ProbeLogger.logError(t);
            }
        }
    }

}
