package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.tree.TreeNodeBase;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A server-side tree of transactions: each node is a transaction (name, type and policy type) with
 * its summed time and count, its payloads and the call sites it was seen at.
 */
public class TransactionTree extends TreeNodeBase<String, TransactionTree> implements Serializable {

	private static final String REMOTE_PREFIX = "R1:";

	private long nameId;
	private String name;
	private TransactionType type;
	private String policyTypeString;
	private long time;
	private long count;
	private List<Payload> payloads;
	private Set<TorrenexCallSite> callSites;

	public TransactionTree() {
	}

	public TransactionTree(String name, TransactionType type, String policyTypeString) {
		init(0, name, type, policyTypeString);
	}

	/**
	 * Sets this node's identity; used to reuse one instance as the key of child lookups.
	 */
	public TransactionTree init(long nameId, String name, TransactionType type, String policyTypeString) {
		this.nameId = nameId;
		this.name = name;
		this.type = type;
		this.policyTypeString = policyTypeString;
		return this;
	}

	/**
	 * The call site that a remote node's name encodes (as TorrenexCallSite.getRemoteString writes
	 * it), or null for any other name.
	 */
	public static TorrenexCallSite getCallSite(String name) {
		if (name == null || !name.startsWith(REMOTE_PREFIX)) {
			return null;
		}
		String[] parts = name.split(":");
		if (parts.length < 3) {
			return null;
		}
		try {
			return new TorrenexCallSite(Long.parseLong(parts[1], 36), Long.parseLong(parts[2], 36));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static TorrenexCallSite getCallSite(TransactionInfo info) {
		return info == null || info.getType() != TransactionType.REMOTE ? null : getCallSite(info.getName());
	}

	@Override
	protected TreeNode createChildInt(TreeNode key) {
		TransactionTree child = new TransactionTree();
		if (key != null) {
			TransactionTree k = (TransactionTree) key;
			child.init(k.nameId, k.name, k.type, k.policyTypeString);
		}
		return child;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	public String getName() {
		return name;
	}

	public TransactionType getTransactionType() {
		return type;
	}

	public String getPolicyTypeString() {
		return policyTypeString;
	}

	/**
	 * The name of the policy type as shown to users; an error node adds its message if asked.
	 */
	public String getVerbosePolicyType(boolean withMessage) {
		TransactionTreePolicyType policyType = getPolicyType();
		PolicyEventType eventType = PolicyEventType.getByTransactionTreeType(policyType);
		String verbose = eventType == null ? String.valueOf(policyType) : eventType.toString();
		if (withMessage && policyType == TransactionTreePolicyType.ERROR) {
			return verbose + ": " + policyTypeString;
		}
		return verbose;
	}

	/**
	 * The name, which for a remote node is the string of its call site.
	 */
	public String getInfo() {
		return name;
	}

	public TransactionInfo getTransactionInfo() {
		return new TransactionInfo(name, type);
	}

	/**
	 * The transaction with its policy type, -1 when the node has none.
	 */
	public TransactionTreeIdentifier getTreeIdentifier() {
		TransactionTreePolicyType policyType = getPolicyType();
		return new TransactionTreeIdentifier(name, type, policyType == null ? -1 : policyType.ordinal());
	}

	/**
	 * A node that stands for a VM, as added when trees of several VMs are shown together.
	 */
	public boolean isVm() {
		return type == TransactionType.VM;
	}

	public long getNameId() {
		return nameId;
	}

	public void nameId(long nameId) {
		this.nameId = nameId;
	}

	public long getTime() {
		return time;
	}

	public void addTime(long time) {
		this.time += time;
	}

	/**
	 * Adds the time to this node and to each of its ancestors.
	 */
	public void addTimeRecursive(long time) {
		for (TransactionTree node = this; node != null; node = node.getParent()) {
			node.addTime(time);
		}
	}

	/**
	 * The time not spent in the children.
	 */
	public long getInherentTime() {
		long inherent = time;
		for (TransactionTree child : this.<TransactionTree>children()) {
			inherent -= child.time;
		}
		return inherent;
	}

	public void clearTime() {
		time = 0;
	}

	/**
	 * Clears time and count; payloads and call sites stay.
	 */
	public void clear() {
		time = 0;
		count = 0;
	}

	/**
	 * Adds the time, count and payloads of the other node; an equal payload gets the other's count and time.
	 */
	public void addData(TransactionTree other) {
		time += other.time;
		count += other.count;
		for (Payload payload : other.getPayloads()) {
			int index = getPayloads().indexOf(payload);
			if (index < 0) {
				addPayload(payload.copy());
			} else {
				payloads.get(index).merge(payload);
			}
		}
	}

	public long getCount() {
		return count;
	}

	public void addCount(long count) {
		this.count += count;
	}

	public List<Payload> getPayloads() {
		return payloads == null ? Collections.emptyList() : payloads;
	}

	public int getPayloadCount() {
		return payloads == null ? 0 : payloads.size();
	}

	public void addPayload(Payload payload) {
		if (payloads == null) {
			payloads = new ArrayList<>();
		}
		payloads.add(payload);
	}

	public Set<TorrenexCallSite> getCallSites() {
		return callSites;
	}

	public void addCallSite(TorrenexCallSite callSite) {
		if (callSites == null) {
			callSites = new LinkedHashSet<>();
		}
		callSites.add(callSite);
	}

	public void addCallSites(Set<TorrenexCallSite> sites) {
		if (sites != null) {
			for (TorrenexCallSite site : sites) {
				addCallSite(site);
			}
		}
	}

	public void setCallSites(Set<TorrenexCallSite> callSites) {
		this.callSites = callSites;
	}

	/**
	 * The children; the iterator removes a child from this node.
	 */
	public Iterator<TransactionTree> iterator() {
		return children == null ? Collections.emptyIterator() : (Iterator) children.values().iterator();
	}

	public void remove(TransactionTree child) {
		if (children != null && children.remove(child) != null) {
			child.setParent(null);
		}
	}

	/**
	 * Removes the children that counted nothing, with their subtrees; with recursive also the
	 * empty nodes further down. VM nodes stay when keepVmNodes is set.
	 */
	public void removeEmpty(boolean recursive, boolean keepVmNodes) {
		for (Iterator<TransactionTree> it = iterator(); it.hasNext(); ) {
			TransactionTree child = it.next();
			if (recursive) {
				child.removeEmpty(true, keepVmNodes);
			}
			if (child.count == 0 && child.getChildCount() == 0 && !(keepVmNodes && child.isVm())) {
				it.remove();
			}
		}
	}

	/**
	 * A node where a remote call arrived, named by its call site.
	 */
	public boolean isExecutionSite() {
		return type == TransactionType.REMOTE && getCallSite(name) != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TransactionTree)) return false;
		TransactionTree that = (TransactionTree) o;
		return Objects.equals(name, that.name) && type == that.type
				&& Objects.equals(policyTypeString, that.policyTypeString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, policyTypeString);
	}

	@Override
	public int compareTo(Object o) {
		TransactionTree that = (TransactionTree) o;
		return Long.compare(that.time, time);
	}

	@Override
	public String toString() {
		return name + " [" + type + ", " + policyTypeString + "] time=" + time + " count=" + count;
	}

	/**
	 * Appends each node, indented by its depth, to a StringBuilder.
	 */
	public static class PrintVisitor implements NodeVisitor<TransactionTree> {
		private final StringBuilder sb;
		private int depth;

		public PrintVisitor(StringBuilder sb) {
			this.sb = sb;
		}

		@Override
		public boolean preVisit(TransactionTree node) {
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(node).append('\n');
			depth++;
			return true;
		}

		@Override
		public void postVisit(TransactionTree node) {
			depth--;
		}
	}
}
