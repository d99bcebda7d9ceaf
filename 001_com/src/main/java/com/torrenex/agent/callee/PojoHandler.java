package com.torrenex.agent.callee;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;

/**
 * Passes the definition and its overriding definition (or null) to Handler and records every entry as a POJO transaction.
 */
public class PojoHandler extends Handler {

	public PojoHandler(ClassFilterTransactionDef definition,
			ClassFilterTransactionDef properties) {
		super(definition,properties);
	}
	
	public void enter(int interceptorId, String execClass,
			String methodName, String signature, Object instance, Object[] args) {
        doEnter(TransactionType.POJO, interceptorId, execClass, methodName, signature,instance,args);
	}

}
