/*
 * Builds part of a transaction name from an object the environment supplies. The display name is
 * "Instance" followed by the inherited getter chain.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.EnvironmentException;

public class InstanceElement
    extends AbstractGetterElement
{
	/**
	 * Interface between the bean and its environment.
	 */
	public interface TransactionEnvironment
        extends InstanceClassNameElement.TransactionEnvironment
    {
		Object getInstance();
	}


	@BeanConstructor
	public InstanceElement()
    {
	}

	public InstanceElement(String getterChain)
    {
		super(getterChain);
	}


	@Override
	public String getDisplayName()
    {
		StringBuilder builder = new StringBuilder("Instance");
		appendGetterChain(builder);

		return builder.toString();
	}


	public void appendName(StringBuilder builder, TransactionEnvironment env)
		throws EnvironmentException
    {
		// Passes the environment's instance to the superclass overload that takes an Object, which
		// writes the text. Its EnvironmentException passes through unchanged.
		appendName(builder, env.getInstance());
	}

}
