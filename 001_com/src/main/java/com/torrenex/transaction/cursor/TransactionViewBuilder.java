/*
 * Rebuilds one collected TransactionTree into several views: the merged call tree, hotspots of one
 * payload type with backtraces, the call paths that lead to one payload type, and an inverted tree
 * ranked by inherent time. Each view walks root with a NodeVisitor, tracks the open ancestors as a
 * current node or a frame stack, and places every node through addChildNode. addChildNode looks up
 * or creates the child, renames remote callers, and gathers call-site totals per output node into
 * an identity-keyed map of MappedCursors. The results are wrapped together with the cursor, the
 * time values and the startDepth and endDepth fixed in the constructor.
 */
package com.torrenex.transaction.cursor;

import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameMap;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.TreeNode.NodeVisitor;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.b.cursor.CallSiteStats;
import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;
import com.torrenex.b.cursor.TransactionCursorImpl.CursorState;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.ProbeHotspots.PrimaryEntry;
import com.torrenex.data.transactions.ProbeHotspots.SecondaryEntry;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.callsite.Percentage;
import com.torrenex.heap.service.AgentContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class TransactionViewBuilder {
	private final TransactionTree root;
	private final long[] timeValues;
	private final int startDepth;
	private final int endDepth;
	private final TransactionCursorImpl cursor;
	private final IdNameMap<String> vmNames;
	
	/**
	 * startDepth and endDepth take callSiteRange's min and max, or 0 and 0 when it is null;
	 * call-site names are resolved only when both callSiteRange and vmLookup are given, and
	 * otherwise vmNames starts empty.
	 */
	public TransactionViewBuilder(TransactionCursorImpl cursor, TransactionTree root, long[] timeValues, Percentage callSiteRange, AgentContext vmLookup) {
		this.cursor = cursor;
		this.root = root;
		this.timeValues = timeValues;
		if (callSiteRange != null) {
			startDepth = callSiteRange.getMinPercentage();
			endDepth = callSiteRange.getMaxPercentage();
		} else {
			startDepth = 0;
			endDepth = 0;
		}
		
		if (callSiteRange == null || vmLookup == null) {
			vmNames = new IdNameHashMap<>();
		} else {
			vmNames = buildCallSiteNames(root, vmLookup, cursor.isMultiSite());
		}
	}

	/**
	 * Names are computed once in advance, keyed by call-site instance id, so addChildNode can
	 * label remote nodes without looking up VMs again.
	 */
	private static IdNameMap<String> buildCallSiteNames(TransactionTree root, final AgentContext vmLookup, final boolean multipleSites) {
		final IdNameHashMap<String> names = new IdNameHashMap<>();
		root.visit(new NodeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if (node.isExecutionSite()) {
					TorrenexCallSite site = TransactionTree.getCallSite(node.getInfo());
					if (site != null) {
						names.put(site.getInstanceId(), describeCallSite(vmLookup, site, false, multipleSites));
					}
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
			}
		});
		return names;
	}

	/**
	 * An unknown VM reads "<unknown>"; a non-pooled VM, or any VM when fullHierarchy is set, gets
	 * its display name in multi-site mode and its hierarchy path otherwise, while a pooled VM
	 * always gets its display name.
	 */
	private static String describeCallSite(AgentContext vmLookup, TorrenexCallSite site, boolean fullHierarchy, boolean multiSite) {
		VM vm = vmLookup.getVmForCallSite(site);
		if (vm == null) {
			return "<unknown>";
		}

		if (fullHierarchy || vm.getType() != VmType.POOLED) {
			if (multiSite) {
				return NameDictionaryProvider.getDisplayName(vm);
			}
			return vm.getDisplayHierarchyPath();
		} else {
			return NameDictionaryProvider.getDisplayName(vm);
		}
	}
	
	/**
	 * Collects the name and type of every named node at any depth whose type is not remote.
	 */
	public Set<TransactionInfo> getLocalTransactions() {
		final Set<TransactionInfo> infos = new HashSet<>();
		root.visit(new TreeNode.NodeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if (node.getName() != null && node.getTransactionType() != null && !node.getTransactionType().isRemote()) {
					infos.add(new TransactionInfo(node.getName(), node.getTransactionType()));
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
			}
		});
		return infos;
	}
	
	public TransactionTreeData buildTreeData(final boolean localOnly, final boolean normalTransactions) {
		// Keyed by identity of the output node; addChildNode fills it for remote-VM nodes.
		Map<TransactionTree, MappedCursor> cursorMap = new IdentityHashMap<>();
		TransactionTree sortedRoot = new TransactionTree();
		final TransactionTree reusableTree = new TransactionTree();
		root.visit(new TreeNode.NodeVisitor<TransactionTree>() {
			TransactionTree currentTree = sortedRoot;
			
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if (node != root) {
					// A null result means a remote node skipped because of localOnly: currentTree
					// stays on the parent, which takes the skipped node's call sites, so
					// root→A→B(remote)→C gives A→C with B's call sites on A.
					TransactionTree treeNode = addChildNode(node, currentTree, localOnly, normalTransactions, cursorMap, reusableTree, node.getCount(), node.getTime());
					if (treeNode != null) {
						currentTree = treeNode;
						currentTree.addData(node);
					}
					currentTree.addCallSites(node.getCallSites());
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
				// The climb must mirror preVisit: with localOnly, execution-site nodes are
				// expected to be exactly those that added no level, so currentTree stays put for
				// them.
				if (node != root && (!localOnly || !node.isExecutionSite())) {
					currentTree = currentTree.getParent();
				}
			}
		});
		return new TransactionTreeData(cursorMap, cursor, timeValues, startDepth, endDepth, sortedRoot, false, normalTransactions);		
	}

	public ProbeHotspots getHotspots(int payloadType, String payloadDescription, boolean localOnly, boolean normalTransactions) {
		return buildHotspots(payloadType, true, payloadDescription, localOnly, normalTransactions);
	}

	public ProbeHotspots getHotspots(int payloadType, boolean localOnly, boolean normalTransactions) {
		return buildHotspots(payloadType, false, null, localOnly, normalTransactions);
	}

	/**
	 * Groups matching payloads by Payload equality into PrimaryEntry results, and each occurrence
	 * also extends that entry's backtrace tree.
	 */
	private ProbeHotspots buildHotspots(final int type, final boolean filterDescription, final String description, final boolean localOnly, final boolean normalTransactions) {
		Map<TransactionTree, MappedCursor> cursorMap = new IdentityHashMap<>();
		final Map<Payload, PrimaryEntry> payloadToResult = new HashMap<>();
		root.visit(new NodeVisitor<TransactionTree>() {
			Deque<TransactionTree> frames = new ArrayDeque<>();
			SecondaryEntry secondary = new SecondaryEntry(); 
			TransactionTree reusableTree = new TransactionTree();
			

			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				// ASYNC_PAYLOAD_ROOT nodes are neither pushed here nor popped in postVisit, so
				// they never appear as frames, while their children are still searched.
				if (node != root && node.getTransactionType() != TransactionType.ASYNC_PAYLOAD_ROOT) {
					frames.push(node);
					for (Payload payload : node.getPayloads()) {
						if (payload.getType() == type && (!filterDescription || Objects.equals(payload.getDescription(), description))) {
							long count = payload.getCount();
							long time = payload.getTime();
							PrimaryEntry primary = payloadToResult.get(payload);
							if (primary == null) {
								primary = new PrimaryEntry(payload);
								payloadToResult.put(payload, primary);
							} else {
								primary.add(payload);
							}
							if (payload.getChildren() != null) {
								for (Payload secondaryPayload : payload.getChildren()) {
									// One SecondaryEntry is re-initialized for each child payload
									// and passed to addSecondary.
									primary.addSecondary(secondary.init(secondaryPayload));
								}
							}
							// Build the backtrace from the innermost frame outwards
							TransactionTree currentTree = primary.getBacktraceTree();
							// push puts the newest node at the head, so iteration starts at the
							// node holding the payload: for root→A→B with the payload in B the
							// backtrace is B then A, each adding the payload's count and time.
							for (TransactionTree frame : frames) {
								TransactionTree treeNode = addChildNode(frame, currentTree, localOnly, normalTransactions, cursorMap, reusableTree, count, time);
								if (treeNode != null) { 
									currentTree = treeNode;
									currentTree.addTime(time);
									currentTree.addCount(count);
								}
							}
						}
					}
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if (node != root && node.getTransactionType() != TransactionType.ASYNC_PAYLOAD_ROOT) {
					frames.pop();
				}
			}
		});
		return new ProbeHotspots(new ArrayList<>(payloadToResult.values()), type, cursorMap, cursor, timeValues, startDepth, endDepth, normalTransactions);
	}
	
	/**
	 * The transactions that lead to payloads of the given probe type, in their call order, each
	 * carrying the count and time of those payloads. A null description takes every payload of the
	 * type.
	 */
	public TransactionTreeData getTransactionData(final int payloadType, final String description, final boolean localOnly, final boolean normalTransactions) {
		final Map<TransactionTree, MappedCursor> cursorMap = new IdentityHashMap<>();
		final TransactionTree sortedRoot = new TransactionTree();
		root.visit(new NodeVisitor<TransactionTree>() {
			Deque<TransactionTree> frames = new ArrayDeque<>();
			TransactionTree reusableTree = new TransactionTree();

			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if (node != root && node.getTransactionType() != TransactionType.ASYNC_PAYLOAD_ROOT) {
					frames.push(node);
					long count = 0;
					long time = 0;
					for (Payload payload : node.getPayloads()) {
						// Only this node's own matching payloads are summed; ancestors gain totals
						// through the paths their descendants add.
						if (payload.getType() == payloadType && (description == null || description.equals(payload.getDescription()))) {
							count += payload.getCount();
							time += payload.getTime();
						}
					}
					// For A holding count 4 and its child B holding 5, A's path adds 4 to A, then
					// B's path adds 5 more to A and 5 to a new B, giving A=9 and B=5; a node whose
					// sums are both zero adds nothing.
					if (count > 0 || time > 0) {
						// From the outermost frame inwards
						TransactionTree currentTree = sortedRoot;
						for (Iterator<TransactionTree> it = frames.descendingIterator(); it.hasNext();) {
							TransactionTree treeNode = addChildNode(it.next(), currentTree, localOnly, normalTransactions, cursorMap, reusableTree, count, time);
							if (treeNode != null) {
								currentTree = treeNode;
								currentTree.addTime(time);
								currentTree.addCount(count);
							}
						}
					}
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if (node != root && node.getTransactionType() != TransactionType.ASYNC_PAYLOAD_ROOT) {
					frames.pop();
				}
			}
		});
		return new TransactionTreeData(cursorMap, cursor, timeValues, startDepth, endDepth, sortedRoot, false, normalTransactions);
	}

	/**
	 * Inverts the tree: each non-execution-site node with a count or inherent time becomes a
	 * top-level entry merged by name and type, with its callers below it innermost first, so
	 * root→A→B with B's inherent time 10 yields B(10)→A(10).
	 */
	public TransactionTreeData buildInherentTree(final boolean localOnly, final boolean normalTransactions) {
		final Map<TransactionTree, MappedCursor> cursorMap = new IdentityHashMap<>();
		final TransactionTree sortedRoot = new TransactionTree();
		final Map<TransactionInfo, TransactionTree> children = new HashMap<>();
		final Deque<TransactionTree> stack = new ArrayDeque<>();
		root.visit(new NodeVisitor<TransactionTree>() {
			private TransactionTree reusableTree = new TransactionTree();
			
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if (node != root) {
					if (!node.isExecutionSite()) {
						long time = node.getInherentTime();
						// Call sites are copied onto the top-level node only when this builder's
						// cursor is a MappedCursor.
						boolean callSites = cursor instanceof MappedCursor;
						long count = node.getCount();
						if (count > 0 || time > 0) {
							// Each transaction becomes a top-level node with its callers below it
							TransactionInfo info = new TransactionInfo(node.getName(), node.getTransactionType());
							TransactionTree sortedNode = children.computeIfAbsent(info, topInfo -> {
								// Top-level nodes always get the NORMAL policy, whatever
								// normalTransactions says.
								TransactionTree treeNode = new TransactionTree(topInfo.getName(), topInfo.getType(), TransactionTreePolicyType.NORMAL.getTypeString());
								return sortedRoot.getOrCreateChild(treeNode);
							});
							sortedNode.addTime(time);
							sortedNode.addCount(count);
							if (callSites) {
								sortedNode.addCallSites(node.getCallSites());
							}
							TransactionTree currentTree = sortedNode;
							for (TransactionTree frame : stack) {
								TransactionTree treeNode = addChildNode(frame, currentTree, localOnly, normalTransactions, cursorMap, reusableTree, count, time);
								if (treeNode != null) {
									currentTree = treeNode;
									currentTree.addTime(time);
									currentTree.addCount(count);
								}
							}
						}
					}
					// Pushed after its own entry is built, so a node is never listed among its own
					// callers; execution sites are pushed too and appear as callers unless
					// addChildNode skips them.
					stack.push(node);
				}
				return true;
			}
			
			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if (node != root) {
					stack.pop();
				}
			}
		});
		
		return new TransactionTreeData(cursorMap, cursor, timeValues, startDepth, endDepth, sortedRoot, true, normalTransactions);
	}
	
	/**
	 * Looks up or creates node's counterpart under currentTree through getOrCreateChild, using
	 * reusableTree as the probe, and returns it, or null for a remote node when localOnly; it adds
	 * no count or time to the node, and count and time only feed the call-site totals.
	 */
	private TransactionTree addChildNode(TransactionTree node, TransactionTree currentTree, boolean localOnly, boolean normalTransactions, Map<TransactionTree, MappedCursor> cursorMap, TransactionTree reusableTree, final long count, final long time) {
		String name = node.getName();
		TransactionType type = node.getTransactionType();
		TorrenexCallSite site = null;
		
		if (TransactionType.isRemote(type)) {
			if (localOnly) {
				return null;
			}
			// Remote nodes other than REMOTE_GROUP are folded into REMOTE_VM and renamed after the
			// calling VM, so calls from one VM under one parent share a name; REMOTE_GROUP keeps
			// its name and records no call site.
			if (type != TransactionType.REMOTE_GROUP) {
				type = TransactionType.REMOTE_VM;
				site = TransactionTree.getCallSite(node.getInfo());
				if (site == null) {
					name = "Called from unknown VM";
				} else {
					name = "Called from " + vmNames.get(site.getInstanceId());					
				}
			}
		}
				
		// With normalTransactions every node gets the NORMAL policy, so nodes that differ only in
		// policy are looked up as one.
		TransactionTree treeNode = reusableTree.init(0, name, type, normalTransactions ? TransactionTreePolicyType.NORMAL.getTypeString() : node.getPolicyTypeString());
		treeNode = currentTree.getOrCreateChild(treeNode);
		if (site != null) {
			// Each output node owns one MappedCursor over the builder's cursor (the local name
			// shadows the field), created on first use with MISSING state; per site it sums over
			// every merge into that node, so merges with (1, 20) and (2, 30) give (3, 50).
			MappedCursor cursor = cursorMap.computeIfAbsent(treeNode, n -> new MappedCursor(this.cursor, new HashMap<>(), CursorState.MISSING));
			CallSiteStats stats = cursor.getCallSiteStats().get(site);
			if (stats == null) {
				stats = new CallSiteStats(site);
				cursor.getCallSiteStats().put(site, stats);
			}
			stats.add(count, time);
		}
		return treeNode;
	}
}
