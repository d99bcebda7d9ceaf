/*
 * Naming interception whose behaviour comes from a ClassTransactionInfo. Group, reentry
 * inhibition, naming annotation and the name parts are all read from it, and its static and
 * method-level flags decide reentrancy and the no-return-value answer. The defined-method set is
 * the one passed to the constructor, not the definition's. createResult first passes the class
 * name through qualifyName, so the inheritance mode decides which class name ends up in the name.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;
import com.torrenex.agent.instrument.definition.annotation.ConcreteDefinition;
import com.torrenex.agent.matcher.ClassTransactionInfo;
import org.objectweb.asm.Type;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Set;

public class DevOpsClassInterception extends AbstractNamingInterception {
    private final Set<InterceptionMethod> definedMethods;
    private final ClassTransactionInfo devOpsTransactionInfo;

    public DevOpsClassInterception(final InterceptionDefinition _definition, final Set<InterceptionMethod> _noTransactionMethods, final Handler _handler, 
            final String _className, final ClassTransactionInfo _devOpsTransactionInfo, final Set<InterceptionMethod> _definedMethods) {
        super(_definition, _noTransactionMethods, _handler, _className);
        devOpsTransactionInfo = _devOpsTransactionInfo;
        definedMethods = _definedMethods;
    }

    public ConcreteDefinition getConcreteDefinition() {
        // Must call super, because getDefinition is overridden to call this method; an unqualified
        // call would recurse without end. A definition that is not a ConcreteDefinition fails here
        // with a ClassCastException.
        return (ConcreteDefinition) super.getDefinition();
    }

    @Override
    public String getGroup() {
        return devOpsTransactionInfo.getGroup();
    }

    @Override
    public ReentryInhibition getReentryInhibition() {
        return devOpsTransactionInfo.getReentryInhibition();
    }

    @Override
    public Annotation getNaming() {
        return devOpsTransactionInfo.getAnnotation();
    }

    @Override
    public boolean isReentrant() {
        // Reentrancy follows the static-inclusion flag of the transaction info.
        return devOpsTransactionInfo.isIncludingStatic();
    }

    @Override
    public boolean isNoReturnValue() {
        // Answers true unless the transaction info is method-level.
        return !devOpsTransactionInfo.isMethodLevel();
    }

    @Override
    public String qualifyName(final String methodName) {
        // WITH_SUPERCLASS_NAME yields this interception's declaring class; any other mode keeps
        // the given name. This replaces the class-level rule in ClassInterception.
        return devOpsTransactionInfo.getInheritance().value() == Inheritance.InheritanceMode.WITH_SUPERCLASS_NAME ? className : methodName;
    }

    @Override
    public NamingResult createResult(final String _namePart, final String _methodName, final boolean _instanceMethod, final Type[] _parameterFilters) {
        // The class name is qualified first, so under WITH_SUPERCLASS_NAME a subclass's methods
        // are named after the declaring class.
        return createResult(devOpsTransactionInfo.getNaming(), qualifyName(_namePart), _methodName, _instanceMethod, _parameterFilters);
    }

    @Override
    public Set<InterceptionMethod> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public boolean equals(Object _other) {
        // The inherited check requires the same runtime class, which makes the cast below safe;
        // hashCode stays inherited, which is consistent because equal objects already agree on
        // definition and handler.
        if (!super.equals(_other)) {
            return false;
        }
        ClassTransactionInfo otherInfo = ((DevOpsClassInterception) _other).devOpsTransactionInfo;

        return devOpsTransactionInfo.equals(otherInfo);
    }

    @Override
    public String toString() {
        return "DevOpsClassInterception{" +
                "declaringClassName='" + className + '\'' +
                ", definedMethods=" + definedMethods +
                ", devOpsTransactionInfo=" + devOpsTransactionInfo +
                '}';
    }

    @Override
    public InterceptionDefinition getDefinition() {
        return getConcreteDefinition();
    }
}
