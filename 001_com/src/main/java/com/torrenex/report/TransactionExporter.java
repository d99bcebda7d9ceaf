/*
 * Base for exporters of transaction data, giving subclasses writePayloadItem for a single payload
 * and writeTree for a whole tree. writeTree's visitor opens an object per node on the way down and
 * closes it on the way up. It writes each node's payloads through writePayloadItem.
 * writePayloadItem calls itself for the children of aggregating payloads, so recursive data comes
 * out as nested output.
 */
package com.torrenex.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class TransactionExporter <T extends TransactionExporter> extends ExportSource<T> {

	protected TransactionExporter(String name) {
		super(name);
	}

	/**
	 * Writes one payload as a complete object. withDetails adds the VM id and, in verbose mode,
	 * the children of an aggregating payload grouped by probe name.
	 */
	public void writePayloadItem(Payload payload, boolean withDetails) throws IOException {
		writer.startObject().
			stringValue("name", payload.getDescription());
		if (withTime) {
			writer.numberValue("time", formatTime(payload.getTime()));
		}
		writer.numberValue("count", payload.getCount());
		// Outside verbose mode the server is always written. In verbose mode it is written only
		// when it is non-empty and not the literal <null>.
		if (!isVerbose() || payload.getServer() != null && !payload.getServer().isEmpty() && !payload.getServer().equals("<null>")) {
			writer.stringValue("server", payload.getServer());
		}
		if (withDetails) {
			if (payload instanceof Payload2) {
				String vmId = ((Payload2) payload).getVm();
				// The VM id follows the same rule: always written outside verbose mode, otherwise
				// only when non-empty.
				if (!isVerbose() || vmId != null && !vmId.isEmpty()) {
					writer.stringValue("vm", vmId);
				}
			}
			if (isVerbose() && payload instanceof AggregatingPayload) {
				AggregatingPayload aggregate = (AggregatingPayload) payload;
				if (aggregate.getChildren() != null && !aggregate.getChildren().isEmpty())  {
					// Within each probe group, children keep the order in which they were added
					// and are not sorted, unlike the payloads in writeTree.
					Multimap<String, Payload> childrenByType = ArrayListMultimap.create();
					for (Payload child : aggregate.getChildren()) {
						TorrenexProbe probe = TorrenexProbe.getByType(child.getType());
						// Probes unknown to TorrenexProbe are grouped under "custom" plus their
						// numeric type. For example, type 42 gives "custom42".
						childrenByType.put(probe == null ? "custom" + child.getType() : probe.name().toLowerCase(), child);
					}
					writer.startObject("associated");
					for (Map.Entry<String, Collection<Payload>> group: childrenByType.asMap().entrySet()) {
						writer.startArray(group.getKey());
						for (Payload child : group.getValue()) {
							// This branch is reached only with withDetails true, and children are
							// written with it too, so aggregation nests to any depth.
							writePayloadItem(child, true);
						}
						writer.endArray();
					}
					
					writer.endObject();
				}
			}

		}
		
		writer.endObject();
	}

	public void writeTree(final TransactionTree root, final boolean withDetails) {
		root.visit(getVisitOrder(), new TreeNode.NodeVisitor() {
	
			public boolean enter(TransactionTree tree) throws Exception {
				// The root acts only as a container. It writes no object, just the children array,
				// so the output starts directly with its child nodes.
				if (tree != root) {
					writer.startObject();
					writer.stringValue("name",  tree.getName());
					if (withTime) {
						writer.numberValue("time",  formatTime(tree.getTime()));
					}
					writer.numberValue("count", tree.getCount());
					
					TransactionType transactionType = tree.getTransactionType();
					if (transactionType != null) {
						writer.stringValue("type", transactionType.name().toLowerCase());
					}
					
					if (isVerbose()) {
						TransactionTreePolicyType policyType = tree.getPolicyType();
						// Verbose output names the policy only when it differs from NORMAL, and
						// adds the error text for ERROR. Non-verbose output always writes a policy
						// string.
						if (policyType != TransactionTreePolicyType.NORMAL) {
							writer.stringValue("policy", policyType.toString().toLowerCase());
							if (policyType == TransactionTreePolicyType.ERROR) {
								writer.stringValue("error", tree.getPolicyTypeString());
							}
						}
					} else {
						writer.stringValue("policy", tree.getVerbosePolicyType(true));
					}
					
					if (tree.getPayloadCount() > 0) {
						// The TreeMap orders the groups alphabetically by probe name, and each
						// group's payloads are sorted before they are written.
						Map<String, List<Payload>> payloadsByType = new TreeMap<>();
						for (Payload payload : tree.getPayloads()) {
							TorrenexProbe probe = TorrenexProbe.getByType(payload.getType());
							payloadsByType.computeIfAbsent(probe == null ? "custom" + payload.getType() : probe.name().toLowerCase(), (key) -> new ArrayList<>()).add(payload);
						}
						writer.startObject("payload");
						for (Map.Entry<String, List<Payload>> group: payloadsByType.entrySet()) {
							writer.startArray(group.getKey());
							for (Payload payload : sorted(group.getValue())) {
								writePayloadItem(payload, withDetails);
							}
							
							writer.endArray();
						}
						
						writer.endObject();
					}
				}
				
				// The children array opens after the node's own fields, and exit closes it before
				// the node's object. This keeps children nested inside their parent.
				if (tree.getChildCount() > 0) {
					writer.startArray("children");
				}
	
				return true;
			}
	
			public void exit(TransactionTree tree) throws Exception {
				if (tree.getChildCount() > 0) {
					writer.endArray();
				}
	
				if (tree != root) {
					writer.endObject();
				}
			}
			
			@Override
			public void postVisit(TreeNode node) throws Exception {
				exit((TransactionTree) node);
			}
			
			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter((TransactionTree) node);
			}
		});
	
	}

}
