/*
 * Serializes a tree into an in-memory buffer, one node per visit: preVisit casts the node and runs
 * writeNode, and postVisit runs afterWrite. Subclasses supply each node's type, cached name id and
 * call sites, and may change a node in beforeWrite. Names and policy strings with no cached id are
 * registered through the shared DescriptionCache and IdAllocator, and each node's payloads are
 * passed to a TreeNodeWriter. toBytes or size closes the stream, so they belong after the last
 * node has been written.
 */
package com.torrenex.callsite;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.tree.Node;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.agent.tree.TreeNodeBase;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.diagnostics.ByteBuffer2;
import com.torrenex.sampling.NameDictionaryProvider;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serialize a call tree to a stream
 */
public abstract class AbstractTreeWriter<T extends TreeNodeBase<?, T>> implements TreeNode.NodeVisitor {
	
	private final DescriptionCache idRegistry;
	private ByteBuffer2 buffer = new ByteBuffer2();
	/**
	 * Becomes null once toBytes or size has run, after which writeNode can no longer be used.
	 */
	protected DataOutputStream output; 
	private final IdAllocator dictionary;
	private final PreparedStatement statement;
	private final TreeNodeWriter nodeWriter;
	
	public AbstractTreeWriter(DescriptionCache idRegistry, IdAllocator dictionary, PreparedStatement statement) {
		this.idRegistry = idRegistry;
		this.dictionary = dictionary;
		this.statement = statement;
		nodeWriter = new TreeNodeWriter(dictionary, idRegistry);
		output = new DataOutputStream(buffer);
	}
	
	public PreparedStatement getStatement() {
		return statement;
	}

	protected abstract void writeCallSites(T node) throws IOException;

	public abstract long getNameId(T node);

	protected abstract TransactionType getType(T node);

	/**
	 * Record order is a short type id (0 when there is no type), then a call site or name id, a
	 * policy id, a long time, a long count, the call sites, an int payload count followed by the
	 * payloads, and finally an int child count. Child nodes are not written here; each one gets
	 * its own visit. Always returns true.
	 */
	public boolean writeNode(T node) throws Exception {
		beforeWrite(node);

		TransactionType type = getType(node);
		output.writeShort(type == null ? 0 : (int)type.getId());

		// A remote node is written as its call site, looked up by name with NULL_CALL_SITE as the
		// fallback, in place of a name id.
		if (type == TransactionType.REMOTE) {
			TorrenexCallSite callSite = TransactionTree.getCallSite(node.getName());
			writeCallSite(output, callSite != null ? callSite : TorrenexCallSite.NULL_CALL_SITE);
		} else {
			long nameId = getNameId(node);
			// Zero means the node has no cached id. Remote group names are then registered under
			// their own entry kind, and all other names as transactions.
			if (nameId == 0) {
				nameId = idRegistry.findOrInsertId(node.getName(), type == TransactionType.REMOTE_GROUP ? EntryKind.REMOTE_GROUP : EntryKind.TRANSACTION, dictionary);
			}
			NameDictionaryProvider.writeNameId(output, nameId);
		}

		TransactionTreePolicyType policyType = Node.knownPolicyType(node.getPolicyTypeString());
		long pValue;
		// For example, ordinal 0 gives -1 and ordinal 2 gives -3. An unknown policy string is
		// registered and gets a dictionary id instead.
		if (policyType != null) {
			// fixed ids below zero, apart from the dictionary's
			pValue = -1 - policyType.ordinal();
		} else {
			pValue = idRegistry.findOrInsertId(node.getPolicyTypeString(), EntryKind.POLICY, dictionary);
		}
		NameDictionaryProvider.writeNameId(output, pValue);
		output.writeLong(node.getTime());
		
		long count = node.getCount();
		
		output.writeLong(count);

		writeCallSites(node);

		//write the payloads, recursively
		Collection<Payload> payloads = node.getPayloads();
		output.writeInt(payloads.size());
		if (payloads.size() > 0) {
			for (Payload n : payloads) {
				nodeWriter.writeNode(output, n);
			}
		}
		output.writeInt(node.getChildCount());
		// Each finished record is pushed into the buffer.
		output.flush();
		return true;		
	}

	private static void writeCallSite(DataOutput output, @NotNull TorrenexCallSite callSite) throws IOException {
		NameDictionaryProvider.writeNameId(output, callSite.getId());
		output.writeLong(callSite.getInstanceId());
	}

	protected void beforeWrite(T node) {
	}	
	
	public void afterWrite(T node) throws Exception {
	}	

	/**
	 * Later calls return the same bytes, since flushAndClose does nothing once output is null.
	 */
	public byte[] toBytes() {
		flushAndClose();
		return buffer.toByteArray();
	}
	
	private void flushAndClose() {
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int size() {
		flushAndClose();
		return buffer.size();		
	}
	
	public DataOutputStream getOutput() {
		return output;
	}

	@Override
	public void postVisit(TreeNode n) throws Exception {
		@SuppressWarnings("unchecked")
		T node = (T) n;
		afterWrite(node);
	}

	@Override
	public boolean preVisit(TreeNode n) throws Exception {
		@SuppressWarnings("unchecked")
		T node = (T) n;
		return writeNode(node);
	}

	public static class TransactionTreeWriter extends AbstractTreeWriter<TransactionTree> {
		public TransactionTreeWriter(DescriptionCache idRegistry, IdAllocator dictionary, PreparedStatement statement) {
			super(idRegistry, dictionary, statement);
		}
		
		@Override
		public long getNameId(TransactionTree node) {
			return node.getNameId();
		}

		@Override
		protected TransactionType getType(TransactionTree node) {
			return node.getTransactionType();
		}
		
		@Override
		protected void writeCallSites(TransactionTree node) throws IOException {
			// A null collection counts as zero sites. At most Short.MAX_VALUE (32767) sites are
			// written, so the count fits in a short; any sites beyond that are dropped.
			if (node.getCallSites() == null) {
				output.writeShort(0);
			} else {
				List<TorrenexCallSite> siteList = new ArrayList<>(node.getCallSites());
				int size = Math.min(siteList.size(), Short.MAX_VALUE);
				output.writeShort(size);
				for (int i=0; i<size; i++) {
					writeCallSite(output, siteList.get(i));
				}
			}
		}
	}
	
	public static class ProcessedTreeWriter extends AbstractTreeWriter<ProcessedTransaction> {
		public ProcessedTreeWriter(DescriptionCache idRegistry, IdAllocator dictionary, PreparedStatement statement) {
			super(idRegistry, dictionary, statement);
		}
		
		@Override
		public long getNameId(ProcessedTransaction node) {
			return node.getNameId();
		}

		@Override
		protected TransactionType getType(ProcessedTransaction node) {
			return node.getTransactionType();
		}
		
		@Override
		protected void writeCallSites(ProcessedTransaction node) throws IOException {
			// A processed node has at most one call site, so the count written is 0 or 1.
			if (node.getCallSite() == null) {
				output.writeShort(0);
			} else {
				output.writeShort(1);
				writeCallSite(output, node.getCallSite());
			}
		}
		
		
		protected void stripRemoteTime(ProcessedTransaction node) {
			//remove the inherent time of remote nodes
			if (node != null && node.getTransactionType() != null && node.getTransactionType().isRemote()) {
				// This changes the node itself and runs before its time is written: a time of 50
				// with an inherent time of 20 is recorded as 30.
				node.addTime(-node.getInherentTime());
			}
		}
		
		@Override
		protected void beforeWrite(ProcessedTransaction node) {
			stripRemoteTime(node);
		}

		@Override
		public void postVisit(TreeNode node) throws Exception {
			super.afterWrite((ProcessedTransaction)node);
		}

		@Override
		public boolean preVisit(TreeNode node) throws Exception {
			return super.writeNode((ProcessedTransaction)node);
		}
	}
}
