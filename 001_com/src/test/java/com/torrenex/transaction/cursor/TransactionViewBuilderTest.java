package com.torrenex.transaction.cursor;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.transactions.TransactionTree;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class TransactionViewBuilderTest {

	private static TransactionTree node(TransactionTree parent, String name) {
		return parent.getOrCreateChild(new TransactionTree(name, TransactionType.POJO, TransactionTreePolicyType.NORMAL.getTypeString()));
	}

	/**
	 * Only the paths to payloads of the probe type are kept, each node carrying their count and
	 * time; a description keeps only the payloads that have it.
	 */
	@Test
	void transactionDataHoldsThePathsToThePayloadsOfTheProbeType() {
		TransactionTree root = new TransactionTree();
		TransactionTree servlet = node(root, "servlet");
		node(servlet, "dao").addPayload(new Payload().populate(3, "select", 2, 50, null));
		servlet.addPayload(new Payload().populate(4, "GET /", 1, 10, null));
		node(root, "idle");
		TransactionViewBuilder builder = new TransactionViewBuilder(null, root, new long[0], null, null);

		TransactionTree data = builder.getTransactionData(3, null, true, true).getTransactionTree();
		TransactionTree servletData = data.getChild(new TransactionTree("servlet", TransactionType.POJO, TransactionTreePolicyType.NORMAL.getTypeString()));
		assertEquals(2, servletData.getCount());
		assertEquals(50, servletData.getTime());
		TransactionTree daoData = servletData.getChild(new TransactionTree("dao", TransactionType.POJO, TransactionTreePolicyType.NORMAL.getTypeString()));
		assertEquals(2, daoData.getCount());
		assertNull(data.getChild(new TransactionTree("idle", TransactionType.POJO, TransactionTreePolicyType.NORMAL.getTypeString())));

		assertFalse(builder.getTransactionData(3, "update", true, true).getTransactionTree().iterator().hasNext());
	}
}
