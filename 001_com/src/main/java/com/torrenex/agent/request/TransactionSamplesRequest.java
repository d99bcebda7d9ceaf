package com.torrenex.agent.request;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the agent for samples of the next calls of a transaction ("Record samples" in the web UI):
 * the transaction, by its name and type, gets that many pending samples once read.
 */
public class TransactionSamplesRequest extends ConfigRef {

	private String name;

	private TransactionType type;

	private int count;

	public TransactionSamplesRequest() {
	}

	public TransactionSamplesRequest(String name, TransactionType type, int count) {
		this.name = name;
		this.type = type;
		this.count = count;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(type.name());
		out.writeInt(count);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		name = in.readUTF();
		type = TransactionType.valueOf(in.readUTF());
		count = in.readInt();
		for (SampleSource transaction : CallTreeRegistry.getInstance().findTransactions(t -> t.getName().equals(name) && t.getTransactionType() == type)) {
			transaction.addPendingSamples(count);
		}
	}
}
