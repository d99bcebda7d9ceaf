package com.torrenex.agent.instrument.definition.pojo;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.instrument.definition.handler.HandlerDefinition;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;

import java.util.Collections;
import java.util.Objects;

/**
 * A POJO transaction definition: a class (optionally with its subclasses) and either one method or
 * all of its methods. The handler gets the arguments, since naming may use them.
 */
public class PojoDefinition extends InterceptionDefinition implements HandlerDefinition {
	private final boolean methodLevel;
	private final boolean staticMethods;

	public PojoDefinition(PojoTransactionDef def) {
		super(def.getClassName().replace('.', '/'), def.isInterceptSubclasses());
		methodLevel = def.getInterceptionTarget() == PojoTransactionDef.InterceptionTarget.METHOD;
		staticMethods = def.isStaticMethods();
		if (methodLevel) {
			String signature = def.getMethodSignature();
			setDefinedMethods(Collections.singleton(new InterceptionMethod(def.getMethodName(), signature == null || signature.isEmpty() ? null : signature)));
		}
	}

	public boolean isMethodLevel() {
		return methodLevel;
	}

	public boolean isStaticMethods() {
		return staticMethods;
	}

	@Override
	public boolean isCapturingArgs() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && methodLevel == ((PojoDefinition) o).methodLevel && staticMethods == ((PojoDefinition) o).staticMethods
				&& Objects.equals(getDefinedMethods(), ((PojoDefinition) o).getDefinedMethods());
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(getDefinedMethods());
	}
}
