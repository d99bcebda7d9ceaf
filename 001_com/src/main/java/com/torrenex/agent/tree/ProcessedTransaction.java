package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.data.transactions.TorrenexCallSite;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A node of a transaction tree of one VM as the server processed it: the agent's transaction with
 * its description id and its consolidated call site. Name, policy type, transaction type and
 * description id form the node's identity; time, count, payloads and call site are its data.
 */
public class ProcessedTransaction extends TreeNodeBase<String, ProcessedTransaction> {

	private String name;
	private String policyTypeString;
	private TransactionType type;
	private long nameId;
	private long time;
	private long count;
	private Map<Payload, Payload> payloads;
	private TorrenexCallSite callSite;

	public ProcessedTransaction() {
	}

	/**
	 * Sets this node's identity and returns it, as the key of a child lookup.
	 */
	public ProcessedTransaction keyFor(String name, String policyTypeString, TransactionType type, long nameId) {
		this.name = name;
		this.policyTypeString = policyTypeString;
		this.type = type;
		this.nameId = nameId;
		return this;
	}

	@Override
	protected TreeNode createChildInt(TreeNode key) {
		ProcessedTransaction child = new ProcessedTransaction();
		if (key != null) {
			ProcessedTransaction k = (ProcessedTransaction) key;
			child.keyFor(k.name, k.policyTypeString, k.type, k.nameId);
		}
		return child;
	}

	@Override
	public String getInfo() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TransactionType getTransactionType() {
		return type;
	}

	@Override
	public String getPolicyTypeString() {
		return policyTypeString;
	}

	public long getNameId() {
		return nameId;
	}

	@Override
	public long getTime() {
		return time;
	}

	public void addTime(long time) {
		this.time += time;
	}

	/**
	 * The time not spent in the children.
	 */
	public long getInherentTime() {
		long inherent = time;
		for (ProcessedTransaction child : this.<ProcessedTransaction>children()) {
			inherent -= child.time;
		}
		return inherent;
	}

	@Override
	public long getCount() {
		return count;
	}

	public void addCount(long count) {
		this.count += count;
	}

	@Override
	public Collection<Payload> getPayloads() {
		return payloads == null ? Collections.<Payload>emptyList() : payloads.keySet();
	}

	/**
	 * Merges the payload into the stored one with the same key, or stores it (a copy if asked, its
	 * strings mapped by the mapper, if any).
	 */
	public void addPayload(Payload payload, boolean copy, Payload.StringMapper mapper) {
		if (payloads == null) {
			payloads = new LinkedHashMap<Payload, Payload>();
		}
		Payload existing = payloads.get(payload);
		if (existing != null) {
			existing.merge(payload);
			return;
		}
		Payload stored = copy ? payload.copy() : payload;
		if (mapper != null) {
			stored.mapStrings(mapper);
		}
		payloads.put(stored, stored);
	}

	public TorrenexCallSite getCallSite() {
		return callSite;
	}

	public void attachCallSite(TorrenexCallSite callSite) {
		this.callSite = callSite;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProcessedTransaction)) return false;
		ProcessedTransaction that = (ProcessedTransaction) o;
		return nameId == that.nameId && type == that.type && Objects.equals(name, that.name)
				&& Objects.equals(policyTypeString, that.policyTypeString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, policyTypeString, type, nameId);
	}

	@Override
	public int compareTo(Object o) {
		ProcessedTransaction that = (ProcessedTransaction) o;
		return Long.compare(that.time, time);
	}

	@Override
	public String toString() {
		return name + " [" + type + ", " + policyTypeString + "] time=" + time + " count=" + count;
	}
}
