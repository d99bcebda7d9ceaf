/*
 * Restricts group call-site collection to nodes that lie below a group call site along a recorded
 * path. collectPath climbs from a tree through ancestors whose parent carries info and stores one
 * entry per step. collectCallSites then walks a tree and latches the first remote call site of the
 * group. It compares the nodes beneath that call site, level by level, with those entries and
 * samples only nodes that complete the whole path. With no entries, nodes are sampled as they are
 * visited while no call site is latched, including the call-site node itself.
 */
package com.torrenex.b.cursor;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Collects the call sites of a group execution site, filtered by a path.
 */
public class PathCursor extends GroupCursor {
    /**
     * Makes policy types irrelevant when matching, and it is also the value isGrouped reports.
     */
    private final boolean ignorePolicy;
    private List<PathEntry> pathEntries = new ArrayList<>();

    public PathCursor (boolean ignorePolicy) {
        this.ignorePolicy = ignorePolicy;
    }

    @Override
    public MappedCursor apply (TransactionTree tree, TransactionCursorImpl cursor) {
        super.apply(tree, cursor);
        collectPath(tree, true);
        return this;
    }

    protected TransactionTree collectPath (TransactionTree tree, boolean fillTail) {
        // The climb continues only while the parent carries info. Example: T's parent A and
        // grandparent B have info, but B's parent C does not. The entries become A then B, B's
        // policy type is null when fillTail is set (so it matches any policy), and C is returned.
        boolean markerFound = tree.getParent() != null && tree.<TransactionTree>getParent().getInfo() != null;
        while (markerFound) {
            tree = tree.getParent();
            markerFound = tree.getParent() != null && tree.<TransactionTree>getParent().getInfo() != null;
            pathEntries.add(new PathEntry(tree.getInfo(),
                                          (markerFound || !fillTail) ? tree.getPolicyTypeString() : null,
                                          tree.getTransactionType()));
        }

        // return the node where the path branches
        return tree.getParent() != null ? tree.getParent() : tree;
    }

    @Override
    public void collectCallSites (GroupNameProvider provider, TransactionTree tree) {
        tree.visit(new TreeNode.NodeVisitor() {
            // callSite holds the latched group call site; stack holds one match flag per visited
            // node below it, so its size is that node's depth under the call site.
            TorrenexCallSite callSite;
            Deque<Boolean> stack = new ArrayDeque<>();

            public boolean visitTree (TransactionTree node) throws Exception {
                if (callSite == null) {

                    // catch the call site in the group, or if no path, just use it everywhere...
                    if (node.getTransactionType() == TransactionType.REMOTE) {
                        final TorrenexCallSite site = TransactionTree.getCallSite(node.getName());
                        if (site != null && PathCursor.this.groupSiteName.equals(provider.getGroupExecutionSiteName(site))) {
                            // call site found
                            callSite = site;
                        }
                    }

                    if (pathEntries.isEmpty())
                        addTreeSample(callSite, node);
                }
                else {
                    // check whether the stack matches, start by adding the node itself
                    boolean tMatch = stack.isEmpty() || stack.peek();
                    // A node can only match if its parent matched, or if it is a direct child of
                    // the call site. Its depth selects the entry to compare, and nodes deeper than
                    // the path never match.
                    if (tMatch) {
                        // now, by adding the first part of the groupPath until its full length, check for a match
                        if (stack.size() < pathEntries.size()) {
                            PathEntry p = pathEntries.get(stack.size());
                            // check node equality by name, type and policy
                            tMatch = node.getName().equals(p.info) && node.getTransactionType() == p.type &&
                                      (ignorePolicy || p.policyType == null || node.getPolicyTypeString().equals(p.policyType));
                        }
                        else tMatch = false;
                    }
                    stack.push(tMatch);

                    // when the node itself and all its parents are matching the full path
                    if (tMatch && (stack.size() == pathEntries.size())) {
                        // Example: with entries A and B, the call site's child named A pushes true
                        // at depth 1. Its child B pushes true at depth 2 and is sampled, and B's
                        // children push false.
                        addTreeSample(callSite, node);
                    }
                }
                return true;
            }

            public void leaveTree (TransactionTree node) throws Exception {
                // Nodes below the call site pop their flag. An empty stack means the node being
                // left is the call site itself or a node visited before it, so the latch is
                // cleared and a later call site can be caught.
                if (!stack.isEmpty())
                    stack.pop();
                else
                    callSite = null;
            }

            @Override
            public void postVisit (TreeNode node) throws Exception {
                leaveTree((TransactionTree) node);
            }

            @Override
            public boolean preVisit (TreeNode node) throws Exception {
                return visitTree((TransactionTree) node);
            }
        });
    }

    @Override
    public boolean isGrouped() {
        return ignorePolicy;
    }

    protected void addTreeSample (TorrenexCallSite callSite, TransactionTree tree) {
        // Uses the node's count and inherent time; HotspotCursor overrides this to add matching
        // payloads instead.
        addSample(callSite, tree.getCount(), tree.getInherentTime());
    }


    /**
     * Represents a single path entry.
     */
    public static class PathEntry implements Serializable {
        /**
         * info is compared with a node's name; a null policyType matches any policy.
         */
        final String info;
        final String policyType;
        final TransactionType type;

        public PathEntry (String info, String policyType, TransactionType type) {
            this.info = info;
            this.policyType = policyType;
            this.type = type;
        }

        @Override
        public String toString() {
            return info + ": " + policyType;
        }
    }
}
