/*
 * Naming interception for one method described by a MethodNaming annotation, from which group,
 * reentry inhibition and the name parts are read. It never excludes methods. It always answers
 * true for reentrancy and no return value. Equality and hash are inherited, so only the definition
 * and handler take part and the annotation does not.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import org.objectweb.asm.Type;
import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;

public class DevOpsConcreteMethodInterception extends AbstractNamingInterception {
    private final MethodNaming methodTransaction;

    public DevOpsConcreteMethodInterception(final InterceptionDefinition _definition, final Handler _handler, final MethodNaming _methodTransaction, 
            final String _className) {
        // Passing null for excluded methods makes isExcludedMethod always false.
        super(_definition, null, _handler, _className);
        methodTransaction = _methodTransaction;
    }

    public ConcreteDefinition getConcreteDefinition() {
        // Must call super because getDefinition below calls this method; a definition that is not
        // a ConcreteDefinition throws ClassCastException.
        return (ConcreteDefinition) super.getDefinition();
    }

    @Override
    public String getGroup() {
        return methodTransaction.group();
    }

    @Override
    public ReentryInhibition getReentryInhibition() {
        return methodTransaction.reentryInhibition();
    }

    @Override
    public boolean isReentrant() {
        return true;
    }

    @Override
    public boolean isNoReturnValue() {
        return true;
    }

    @Override
    public Annotation getNaming() {
        return methodTransaction;
    }

    @Override
    public NamingResult createResult(final String _namePart, final String _methodName, final boolean _instanceMethod, final Type[] _parameterFilters) {
        // Unlike the class variant, the given class name is used as is, with no qualification
        // step.
        return createResult(methodTransaction.naming(), _namePart, _methodName, _instanceMethod, _parameterFilters);
    }

    @Override
    public String toString() {
        return "DevOpsConcreteMethodInterception{" +
                "methodTransaction=" + methodTransaction +
                '}';
    }

    @Override
    public InterceptionDefinition getDefinition() {
        return getConcreteDefinition();
    }
}
