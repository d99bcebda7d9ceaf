package com.torrenex.agent.config.transactions.naming;

/**
 * Naming element that appends the class name of the instance the method is called on, which may
 * be a subclass of the intercepted class.
 */
public class InstanceClassNameElement extends ClassNameElement {

	/**
	 * Interface between the bean and its environment.
	 */
	public interface TransactionEnvironment {
		String getInstanceClassName();
	}

	@Override
	public String getDisplayName() {
		return "Instance class name";
	}

	@Override
	public boolean canBeStatic() {
		return false;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env) {
		appendClassName(builder, env.getInstanceClassName());
	}
}
