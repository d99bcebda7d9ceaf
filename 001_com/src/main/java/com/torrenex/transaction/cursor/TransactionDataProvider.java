/*
 * Answers the graph and drill-down queries of TransactionGraphService from the recorded per-VM
 * transaction trees. getTransactionGraph walks every VM tree with a ContainerGraphCollector, which
 * builds one vertex per VM, or per group for pooled VMs, plus an edge for each incoming call from
 * the calling VM or from the world vertex, and a vertex for each payload whose probe is shown in
 * the graph; the result is then pruned. The tree and data queries map vertices back to VMs through
 * AgentContext and narrow the trees with collectTree and resolveGroupVms. They then pass the
 * result to TransactionCursorProvider or TransactionViewBuilder. A cursor is copied or wrapped
 * before its VM is set, so the caller's cursor keeps its own VM. The provider's own mutable state
 * is the description-to-id table behind internId.
 */
package com.torrenex.transaction.cursor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.TreeNode.NodeVisitor;
import com.torrenex.b.cursor.CallSiteStats;
import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;
import com.torrenex.b.cursor.TransactionCursorImpl.CursorState;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.graph.TransactionVertex;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.core.service.TransactionGraphService;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.sampling.NameDictionaryProvider.TreeCollector;
import com.torrenex.sampling.NameDictionaryProvider.TreeVisitorBase;
import com.torrenex.callsite.Percentage;
import com.torrenex.heap.service.AgentContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@Singleton
public class TransactionDataProvider implements TransactionGraphService {
	@Inject
	AgentContext vmLookup;

	@Inject
	NameDictionaryProvider treeWalker;

	@Inject
	TransactionCursorProvider treeDataFactory;

	@Override
	public TransactionGraph getTransactionGraph(TransactionCursor transactionCursor) {
		// A new collector is made for each call and holds every vertex and edge map, so graph
		// requests share only internId's table.
		ContainerGraphCollector graphBuilder = new ContainerGraphCollector();
		treeWalker.visitTrees((TransactionCursorImpl) transactionCursor, true, graphBuilder);
		Set<String> empty = new HashSet<>();
		// Group vertices show how many pooled VMs they contain
		for (Map.Entry<ContainerVertex, Collection<Long>> entry : graphBuilder.vmIdsByGroup.asMap().entrySet()) {
			// Only pooled VMs whose own tree passed through getTree are counted here, not groups
			// reached only as callers; a group vertex described as "web" with member VMs 4, 9 and
			// 11 becomes "web (3 VMs)", changed in place on the shared vertex.
			int size = entry.getValue().size();
			if (size > 0) {
				StringBuilder sb = new StringBuilder();
				ContainerVertex k = entry.getKey();
				k.description = sb.append(k.description).append(" (").append(size).append(" VMs)").toString();
			} else {
				// Ids gathered in this set are removed from vertexMap, and later every edge or
				// transaction vertex that touches them is cut.
				empty.add(entry.getKey().id);
			}
		}

		for (String id : empty) {
			graphBuilder.vertexMap.remove(id);
		}

		// VM vertices that were only seen as call targets but never recorded are dropped
		for (Iterator<Map.Entry<String, ContainerVertex>> iterator = graphBuilder.vertexMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, ContainerVertex> entry = iterator.next();
			// A VM vertex created in finishVm for a caller whose id never passed through getTree
			// has no tree of its own, so it is dropped; removing through the iterator keeps the
			// loop valid.
			if (entry.getValue().getVertexType() == ContainerVertexType.VM
					&& !graphBuilder.vmIds.contains(entry.getValue().getVMId())) {
				empty.add(entry.getKey());
				iterator.remove();
			}
		}
		
		// Edges and transaction vertices are filtered only after every removed id is known, so no
		// edge to a dropped vertex survives.
		if (!empty.isEmpty()) {
			graphBuilder.edgeMap.keySet().removeIf(e -> empty.contains(e.startNode) || empty.contains(e.endNode));
			graphBuilder.transactionVertexMap.keySet().removeIf(v -> empty.contains(v.getContainerVertex().id));
		}
		
		// Remove self-loops
		graphBuilder.edgeMap.keySet().removeIf(e -> e.startNode != null && e.startNode.equals(e.endNode));
		// edgeMap maps each edge to itself, so its key set holds the single instances that carry
		// the summed values.
		return new TransactionGraph(graphBuilder.vertexMap, graphBuilder.edgeMap.keySet(), graphBuilder.transactionVertexMap.keySet());
	}

	// Maps a payload description to a short numeric id used in vertex ids
	private synchronized String internId(String description) {
		if (description == null) {
			return null;
		}
		// Synchronized because the singleton's table and counter are shared by all requests; ids
		// start at "1" and grow by one per new text, so "a", "b", "a" get "1", "2", "1" for the
		// provider's whole lifetime.
		return descriptions.computeIfAbsent(description, n -> Integer.toString(nextId++));
	}

	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor transactionCursor, ContainerVertex containerVertex) {
		// For the world vertex the tree is collected for the root VM from vmLookup, and
		// execution-site nodes, which carry a calling VM's call site, are removed from the level
		// the iterator walks.
		if (containerVertex.getVertexType() == ContainerVertexType.WORLD) {
			TransactionCursorImpl cursor = (TransactionCursorImpl) transactionCursor;
			TransactionTree tree = new TransactionTree();
			Percentage percentage = collectTree(tree, cursor, vmLookup.getRootVm());

			for (Iterator<TransactionTree> iterator = tree.iterator(); iterator.hasNext();) {
				TransactionTree child = iterator.next();
				if (child.isExecutionSite()) {
					iterator.remove();
				}
			}
			// An empty time array and no AgentContext are passed, so the builder starts with an
			// empty call-site name table.
			return new TransactionViewBuilder(cursor, tree, new long[0], percentage, null).buildTreeData(true, true);
		} else {
			VM vm = vmLookup.getVm(containerVertex.getVMId());
			if (vm != null) {
				// The cursor is copied before setVm so the caller's cursor is not moved; a VM id
				// that yields no VM falls through to null.
				TransactionCursorImpl cursor = ((TransactionCursorImpl) transactionCursor).copy();
				cursor.setVm(vm);
				return treeDataFactory.getTransactionTree(cursor, true, true);
			}
		}
		return null;
	}

	@Override
	public TransactionData getTransactionData(TransactionCursor cursor, ContainerVertex vertex) {
		return buildVertexData(cursor, null, vertex, CursorState.SINGLE);
	}

	@Override
	public TransactionTreeData getChildTransactionTree(TransactionCursor transactionCursor, ContainerVertex from) {
		// Only vertex types that contain VMs have child trees; with no target vertex,
		// buildVertexData takes its flat call-site branch, whose result is cast to
		// TransactionTreeData.
		return from.getVertexType().containsVms() ? (TransactionTreeData) buildVertexData(transactionCursor, from, null, CursorState.MISSING) : null;
	}

	@Override
	public TransactionData getTransactionDataBetween(TransactionCursor transactionCursor, ContainerVertex from, ContainerVertex to) {
		return from == null || to == null || !from.getVertexType().containsVms() ? null : buildVertexData(transactionCursor, from, to, CursorState.MISSING);
	}

	/**
	 * from and to are both optional: a null from keeps the cursor's own VM and applies no
	 * call-site filter, and a null to collects the trees of all VMs; state is handed to the
	 * MappedCursor.
	 */
	private TransactionData buildVertexData(TransactionCursor transactionCursor, ContainerVertex from, ContainerVertex to, CursorState state) {
		VM startVm = from == null ? null : vmLookup.getVm(from.getVMId());
		if (to != null && to.getVertexType() == ContainerVertexType.PROBE) {
			TransactionCursorImpl cursor = ((TransactionCursorImpl) transactionCursor).copy();
			cursor.setVm(startVm == null ? transactionCursor.getVm() : startVm);
			String description = to.description;
			// A probe vertex whose id is exactly two characters long is queried with a null
			// description instead of its own text.
			if (to.id.length() == 2) {
				description = null;
			}
			return treeDataFactory.getTransactionData(cursor, true, true, to.getProbeType().getProbeType(), description);
		}
		VM endVm = to == null ? null : vmLookup.getVm(to.getVMId());
		TransactionTree root = new TransactionTree();
		// The target VM's trees are collected, or all trees when endVm is null; afterwards
		// call-site totals are kept only for sites whose VM is the source VM or belongs to its
		// group.
		collectTree(root, (TransactionCursorImpl)transactionCursor, endVm);
		CallSiteCollector callSiteCollector = new CallSiteCollector(startVm, transactionCursor);
		root.visit(callSiteCollector);
		MappedCursor cursor = new MappedCursor((TransactionCursorImpl) transactionCursor, callSiteCollector.siteStats, state);
		cursor.setVm(startVm == null ? transactionCursor.getVm() : startVm);
		return treeDataFactory.getTransactionTreeFlat(cursor, true, true);
	}

	@Override
	public TransactionTreeData getTransactionTreeBetween(TransactionCursor transactionCursor, ContainerVertex from,
			ContainerVertex to) {
		VM destinationVm = vmLookup.getVm(to.getVMId());
		if (destinationVm != null) {
			TransactionCursorImpl cursor = ((TransactionCursorImpl) transactionCursor).copy();
			TransactionTree tree = new TransactionTree();
			Percentage percentage = collectTree(tree, cursor, destinationVm);

			Set<VM> sourceVms = resolveGroupVms(vmLookup.getVm(from.getVMId()), transactionCursor);
			
			for (Iterator<TransactionTree> iterator = tree.iterator(); iterator.hasNext();) {
				VM vm = resolveVm(iterator.next());
				// When sourceVms is null, only nodes without a resolvable calling VM are kept; for
				// source VM 3 and nodes called from VMs 3 and 5, the node from 5 is removed, and
				// with a null set both are removed.
				if (sourceVms == null ? vm != null : !sourceVms.contains(vm)) {
					iterator.remove();
				}
			}
			return new TransactionViewBuilder(cursor, tree, new long[0], percentage, null).buildTreeData(true, true);
		}
		return null;
	}
	
	private VM resolveVm(TransactionTree tree) {
		// Only an execution-site node with a call site can name a calling VM; every other node
		// yields null, which finishVm maps to the world vertex.
		if (tree.isExecutionSite()) {
			TorrenexCallSite site = TransactionTree.getCallSite(tree.getInfo());
			if (site != null) {
				return vmLookup.getVmForCallSite(site);
			}
		}
		return null;		
	}

	/**
	 * Fills tree from the cursor for vm, expanding a group VM into its member VMs, or for every VM
	 * when vm is null; empty nodes are pruned before the collector's percentage is read.
	 */
	private Percentage collectTree(TransactionTree tree, TransactionCursorImpl cursor, VM vm) {
		TreeCollector treeValuesCollector = new TreeCollector(tree);
		if (vm != null) {
			Set<VM> vms;
			if (vm.isGroupNode()) {
				vms = treeWalker.getGroupVms(cursor, vm.getQualifiedIdentifier());
			} else {
				vms = Collections.singleton(vm);
			}
			treeWalker.visitVmTrees(vms, cursor, true, treeValuesCollector);
		} else {
			treeWalker.visitTrees(cursor, true, treeValuesCollector);
		}

		tree.removeEmpty(true, true);
		return treeValuesCollector.getPercentage();
	}

	/**
	 * A null result means no restriction on callers; a group VM yields its member VMs and any
	 * other VM a one-element set.
	 */
	private Set<VM> resolveGroupVms(VM vm, TransactionCursor cursor) {
		if (vm != null) {
			if (vm.isGroupNode()) {
				return treeWalker.getGroupVms(cursor, vm.getQualifiedIdentifier());
			}
			return Collections.singleton(vm);
		}
		return null;
	}

	/**
	 * Sums count and time per call site over execution-site nodes whose VM is known and, when vms
	 * is set, contained in vms; a site met again adds into the same CallSiteStats.
	 */
	private class CallSiteCollector implements NodeVisitor<TransactionTree> {
		private Set<VM> vms;
		Map<TorrenexCallSite, CallSiteStats> siteStats = new HashMap<>();

		private CallSiteCollector(VM createFrom, TransactionCursor cursor) {
			vms = resolveGroupVms(createFrom, cursor);
		}

		@Override
		public boolean preVisit(TransactionTree node) throws Exception {
			if (node.isExecutionSite()) {
				TorrenexCallSite site = TransactionTree.getCallSite(node.getInfo());
				if (site != null) {
					VM vm = vmLookup.getVmForCallSite(site);
					if (vm != null && (vms == null || vms.contains(vm))) {
						siteStats.computeIfAbsent(site, CallSiteStats::new).add(node.getCount(), node.getTime());
					}
				}
			}
			// Returning true descends into every child, so sites at any depth are counted.
			return true;
		}

		@Override
		public void postVisit(TransactionTree node) throws Exception {
		}

	}

	/**
	 * Receives VM trees from the walker as getTree and finishVm pairs: getTree records the VM and
	 * hands out an empty tree to be filled, and finishVm turns the filled tree into edges and
	 * payload vertices for that VM, then releases it. getTransactionGraph reads all of these maps
	 * back after the walk.
	 */
	private class ContainerGraphCollector extends TreeVisitorBase {
		private TransactionTree rootTree;
		private ContainerVertex currentVertex;
		/**
		 * Reused lookup key; a new edge is stored instead because this key is re-initialized on
		 * every lookup.
		 */
		private ContainerEdge edgeKey = new ContainerEdge();
		private Multimap<ContainerVertex, Long> vmIdsByGroup = HashMultimap.create();
		private Map<String, ContainerVertex> vertexMap = new HashMap<>();
		private Map<ContainerEdge, ContainerEdge> edgeMap = new HashMap<>();
		private Map<TransactionVertex, TransactionVertex> transactionVertexMap = new HashMap<>();
		/**
		 * Re-initialized through initGroup, initVM, initWorld or initPayload to form each lookup
		 * id; getOrCreateVertex reads only its id and stores a new vertex.
		 */
		private ContainerVertex worldVertex = new ContainerVertex();
		private TransactionVertex transactionVertexKey = new TransactionVertex();
		private Set<Long> vmIds = new HashSet<>();

		/**
		 * Non-null description and groupId overwrite the stored values, so a vertex first created
		 * without a known VM keeps its identity and is named once the VM is known.
		 */
		private ContainerVertex getOrCreateVertex(ContainerVertex key, String description, String groupId) {
			ContainerVertex vertex = vertexMap.get(key.id);
			if (vertex == null) {
				vertex = new ContainerVertex(key.id);
				vertexMap.put(vertex.id, vertex);
			}
			if (description != null) {
				vertex.description = description;
			}
			if (groupId != null) {
				vertex.groupId = groupId;
			}
			return vertex;
		}

		private ContainerEdge getOrCreateEdge(ContainerVertex from, ContainerVertex to) {
			ContainerEdge edge = edgeMap.get(edgeKey.init(from.id, to.id));
			if (edge == null) {
				edge = new ContainerEdge().init(from.id, to.id);
				edgeMap.put(edge, edge);
			}
			return edge;
		}

		private TransactionVertex getOrCreateTransactionVertex(TransactionVertex key) {
			TransactionVertex vertex = transactionVertexMap.get(key);
			if (vertex == null) {
				vertex = new TransactionVertex().init(key.getContainerVertex(), key.getTransactionName(),
						key.isCallSite());
				transactionVertexMap.put(vertex, vertex);
			}
			return vertex;
		}

		@Override
		public TransactionTree getTree(long id, byte flags) {
			VM vm = vmLookup.getVm(id);
			// Recording the id marks this VM as having its own tree, which keeps its vertex
			// through the pruning in getTransactionGraph.
			vmIds.add(id);
			currentVertex = getVmVertex(id, vm, true);
			
			rootTree = new TransactionTree();
			return rootTree;
		}

		// Pooled VMs are represented by the vertex of their parent group
		private ContainerVertex getVmVertex(long id, VM vm, boolean add) {
			ContainerVertex vmVertex;
			if (vm != null && vm.getType() == VmType.POOLED) {
				// A pooled VM is drawn as its parent group's vertex; only when add is true, which
				// is the getTree path, is its id counted toward the group.
				vm = vmLookup.getGroupVm(vm.getParentIdentifier());
				vmVertex = getOrCreateVertex(worldVertex.initGroup(vm.getId()), vm.getName(), vm.getGroupName());
				if (add) {
					vmIdsByGroup.put(vmVertex, id);
				}
			} else {
				vmVertex = getOrCreateVertex(worldVertex.initVM(id), vm == null ? null : vm.getName(), vm == null ? null : vm.getGroupName());
			}
			return vmVertex;

		}

		@Override
		protected void finishVm(long id, byte flags) {
			rootTree.visit(new NodeVisitor<TransactionTree>() {
				// Stays false while the root itself is visited, so the root's own payloads make no
				// payload vertices; it turns true at the first direct child and stays true for the
				// rest of the walk.
				private boolean rootFound;

				@Override
				public boolean preVisit(TransactionTree node) throws Exception {
					// Direct children of the root are the incoming calls of this VM
					if (node.getParent() == rootTree) {
						// A caller that resolves to a VM links from that VM's vertex or its
						// group's vertex, and both ends are flagged; an unresolved caller links
						// from the single world vertex, and the call node's count and time add
						// onto the edge.
						VM childVm = resolveVm(node);
						ContainerVertex childOrWorldVertex;
						if (childVm != null) {
							childOrWorldVertex = getVmVertex(childVm.getId(), childVm, false);
							childOrWorldVertex.outgoingToVm = true;
							currentVertex.incomingFromVm = true;
						} else {
							childOrWorldVertex = getOrCreateVertex(worldVertex.initWorld(), null, null);
						}

						getOrCreateEdge(childOrWorldVertex, currentVertex)
								.addValues(node.getCount(), node.getTime());
						rootFound = true;
					}
					if (rootFound) {
						for (Payload payload : node.getPayloads()) {
							TorrenexProbe probe = TorrenexProbe.getByType(payload.getType());
							if (probe != null && probe.isShowInGraph()) {
								// The payload description is interned to a short id before the
								// vertex key is built; the edge from this VM sums the payload's
								// count and time.
								ContainerVertex v = getOrCreateVertex(worldVertex.initPayload(probe, internId(payload.getDescription())), probe.getVerboseGraphDescription(payload.getDescription()), null);
								v.incomingFromVm = true;
								getOrCreateEdge(currentVertex, v)
										.addValues(payload.getCount(), payload.getTime());
							}
						}
					}
					return true;
				}

				@Override
				public void postVisit(TransactionTree node) throws Exception {
				}
			});
			// Releases the filled tree, so getTree must run again before the next finishVm.
			rootTree = null;
		}
	}
	

	/**
	 * Grows for the singleton's lifetime and is only touched inside synchronized internId.
	 */
	private Map<String, String> descriptions = new HashMap<>();
	private int nextId = 1;
}
