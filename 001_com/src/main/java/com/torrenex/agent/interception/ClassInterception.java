/*
 * Transaction interception tied to one class, whose name it stores in dotted form, and which names
 * transactions after that class when its definition is a class-level annotation definition.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;
import com.torrenex.agent.instrument.definition.annotation.ClassAnnotationDefinition;

import java.util.Set;

public class ClassInterception extends TransactionInterception {
    protected final String className;

    public ClassInterception(final InterceptionDefinition _definition, final Set<InterceptionMethod> _noTransactionMethods, final Handler _handler, 
            final String _className) {
        super(_definition, _noTransactionMethods, _handler);
        // Internal names use slashes, so "com/x/Foo" is stored as "com.x.Foo".
        className = _className.replace('/', '.');
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String qualifyName(final String methodName) {
        // Only a ClassAnnotationDefinition marked class-level yields the class name; every other
        // definition returns the method name unchanged.
        return getDefinition() instanceof ClassAnnotationDefinition ? ((ClassAnnotationDefinition) getDefinition()).isClassLevel() ? getClassName() : methodName : methodName;
    }
}
