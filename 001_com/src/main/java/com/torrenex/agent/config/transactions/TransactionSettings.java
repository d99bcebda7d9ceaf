package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.OptionalXmlBean;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The transaction definitions of a group, in the order in which they are matched.
 */
public class TransactionSettings extends OptionalXmlBean implements ProtocolMessage, TransactionDefProvider {

	private List<TransactionDef> transactionDefs = new ArrayList<>();

	@Override
	public List<TransactionDef> getTransactionDefs() {
		return transactionDefs;
	}

	public void setTransactionDefs(List<TransactionDef> transactionDefs) {
		List<TransactionDef> oldValue = this.transactionDefs;
		this.transactionDefs = transactionDefs;
		fireBeanChanged(oldValue, transactionDefs);
	}

	/**
	 * Gives every definition without an id one above the largest id present.
	 */
	public static void assignIds(List<TransactionDef> transactionDefs) {
		long maxId = 0;
		for (TransactionDef def : transactionDefs) {
			if (def.getId() != null) {
				maxId = Math.max(maxId, def.getId());
			}
		}
		for (TransactionDef def : transactionDefs) {
			if (def.getId() == null) {
				def.setId(++maxId);
			}
		}
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		transactionDefs.clear();
		ListStreams.readList(context, in, transactionDefs);
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		ListStreams.writeList(context, out, transactionDefs);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
