/*
 * Sets up RMI transaction definitions: the inherited naming gets a "." text element and a
 * method-name element appended, and reentry inhibition becomes TYPE.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.transactions.naming.MethodNameElement;
import com.torrenex.agent.config.transactions.naming.TextElement;

import java.util.List;

public class RmiTransactionDef extends MethodInterceptionTransactionDef
{
	@Override
	public void initDefault()
	{
		// Runs first so both elements are appended after the inherited default naming elements.
		super.initDefault();
		List namingElements = getNaming().getNamingElements();
		namingElements.add(new TextElement("."));
		namingElements.add(new MethodNameElement());
		getNaming().setReentryInhibition(ReentryInhibition.TYPE);
	}


	@Override
	public TransactionType getTransactionType()
	{
		return TransactionType.RMI;
	}
}
