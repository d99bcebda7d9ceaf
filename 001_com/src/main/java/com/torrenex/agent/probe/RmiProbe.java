/*
 * Starts and stops transactions for server-side RMI calls. beginCallSite matches the called
 * method's declaring class against the RMI definitions, builds a transaction name and looks up its
 * policy. Unless the policy is discard, it stores the new transaction's sequence id in the call
 * state. endCallSite stops a transaction only when that id is set.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.cassandra.RmiInterceptor;
import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.profiler.TransactionMatcher;
import com.torrenex.agent.trace.MetricsContext;

import java.util.Collections;
import java.util.List;

/**
 * Probe that monitors RMI calls.
 */
public class RmiProbe implements RmiInterceptor.CallSiteListener {
	private static RmiProbe INSTANCE = new RmiProbe();

	public static RmiProbe getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts from an empty definition list; setRmiDefs replaces the whole matcher.
	 */
	private TransactionMatcher<RmiTransactionDef> rmiDefs = TransactionMatcher.forTransactions(Collections
			.<RmiTransactionDef> emptyList());

	public void setRmiDefs(List<RmiTransactionDef> rmiDefs) {
		this.rmiDefs = TransactionMatcher.forTransactions(rmiDefs);
	}

	@Override
	public void beginCallSite(AgentBridge b, RmiInterceptor.ServerCallState state) {
		// A nonzero sequence id means this state already started a transaction, so only the first
		// begin acts.
		if (state.sequenceId == 0) {
			TransactionMatcher.TransactionMatch rmiDef = rmiDefs.match(state.method.getDeclaringClass().getName());
			RmiTransactionDef namingDef = (RmiTransactionDef) rmiDef.naming;
			if (namingDef != null) {
				MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment environment = new MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment(
						state.method.getDeclaringClass().getName(), state.method.getName(), null, null);

				String transactionName = MethodInterceptionTransactionDef.getTransactionName(namingDef.getNaming()
						.getNamingElements(),
						environment);

				PolicyDef policyDef = rmiDef.policy != null
						? ((RmiTransactionDef) rmiDef.policy).findPolicyDef(transactionName) : null;

				// Returning here leaves sequenceId at 0, so endCallSite stops nothing.
				if (policyDef == TransactionDef.DISCARD_POLICY_DEF) {
					return;
				}

				// The bridge is cast to MetricsContext, so it must be one.
				state.sequenceId = ((MetricsContext) b).startObjectTransaction(transactionName, null,
						TransactionType.RMI, true, policyDef, namingDef);
			}
		}
	}

	@Override
	public void endCallSite(AgentBridge b, RmiInterceptor.ServerCallState state) {
		if (state.sequenceId != 0) {
			((MetricsContext) b).stopTransaction(state.exception);
		}
	}
}
