/*
 * Base interception that delegates class name, defined methods, reentrancy and the return-value
 * flag to an InterceptionDefinition. It carries a Handler and an optional set of methods excluded
 * from transactions. Enter, exit and instrumentation always answer true, and defined-in-target and
 * static-target always answer false. Equality requires the exact same runtime class plus equal
 * definition and handler; the excluded set plays no part in equality or hash.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;

import java.util.Set;

public class TransactionInterception extends InterceptionBase {
    private final InterceptionDefinition definition;
    private final Set<InterceptionMethod> noTransactionMethods;
    private final Handler handler;

    public TransactionInterception(final InterceptionDefinition _definition, final Handler _handler) {
        // With no excluded set, isExcludedMethod answers false for every method.
        this(_definition, null, _handler);
    }

    public TransactionInterception(final InterceptionDefinition _definition, final Set<InterceptionMethod> _noTransactionMethods, final Handler _handler) {
        super();
        definition = _definition;
        handler = _handler;
        noTransactionMethods = _noTransactionMethods;
    }

    /**
     * Identity by default; subclasses replace it to substitute a class name.
     */
    public String qualifyName(final String methodName) {
        return methodName;
    }

    @Override
    public String getClassName() {
        return definition.getClassName();
    }

    @Override
    public boolean isExcludedMethod(final InterceptionMethod _interceptionMethod) {
        // A null set excludes nothing.
        return noTransactionMethods != null && noTransactionMethods.contains(_interceptionMethod);
    }

    @Override
    public Set<InterceptionMethod> getDefinedMethods() {
        return definition.getDefinedMethods();
    }

    @Override
    public boolean isEnterInterceptable() {
        return true;
    }

    @Override
    public boolean isExitInterceptable() {
        return true;
    }

    @Override
    public boolean isInstrumentable() {
        return true;
    }

    @Override
    public boolean isReentrant() {
        return definition.isReentrant();
    }

    @Override
    public boolean isNoReturnValue() {
        return definition.isNoReturnValue();
    }

    @Override
    public boolean isDefinedInTarget() {
        return false;
    }

    @Override
    public boolean isStaticTarget() {
        return false;
    }
    
    public InterceptionDefinition getDefinition() {
        return definition;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean equals(Object _other) {
        if (this == _other) {
            return true;
        }
        // getClass rather than instanceof keeps a subclass from ever equalling its parent, and
        // subclasses rely on this before casting in their own equals.
        if (_other == null || getClass() != _other.getClass()) {
            return false;
        }

        TransactionInterception other = (TransactionInterception) _other;

        // Assumes definition and handler are non-null; the same holds in hashCode.
        if (!definition.equals(other.definition)) {
            return false;
        }

        if (!handler.equals(other.handler)) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, keeping hash consistent with equality.
        int result = definition.hashCode();
        result = 31 * result + handler.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TransactionInterception{" +
                "definition=" + definition +
                ", noTransactionMethods=" + noTransactionMethods +
                ", handler=" + handler +
                '}';
    }
}
