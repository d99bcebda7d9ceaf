/*
 * Declares queries that take a TransactionCursor. They either build the whole TransactionGraph or
 * read TransactionData and TransactionTreeData for one ContainerVertex or for the span between a
 * start vertex and an end vertex.
 */
package com.torrenex.core.service;

import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTreeData;

public interface TransactionGraphService {

	TransactionGraph getTransactionGraph(TransactionCursor transactionCursor);

	TransactionTreeData getTransactionTree(TransactionCursor transactionCursor, ContainerVertex packageNode);

	TransactionData getTransactionData(TransactionCursor transactionCursor, ContainerVertex vertex);

	/**
	 * Takes a sibling vertex, whereas getTransactionTree takes a package node.
	 */
	TransactionTreeData getChildTransactionTree(TransactionCursor transactionCursor, ContainerVertex sibling);

	TransactionData getTransactionDataBetween(TransactionCursor transactionCursor, ContainerVertex start, ContainerVertex end);

	TransactionTreeData getTransactionTreeBetween(TransactionCursor transactionCursor, ContainerVertex start,
			ContainerVertex end);
}
