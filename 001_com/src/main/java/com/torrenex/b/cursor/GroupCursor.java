/*
 * Adds up call counts and times for the remote call sites in a transaction tree that the provider
 * maps to one group execution site name. apply must run first: it copies the source cursor's
 * position and takes the group name from the tree's info. collectCallSites then walks a tree and
 * fills the per-site statistics map, one CallSiteStats per distinct call site.
 */
package com.torrenex.b.cursor;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;

import java.util.HashMap;

/**
 * Collects the call sites that belong to a group execution site
 */
public class GroupCursor extends MappedCursor {
    protected String groupSiteName;

    /**
     * Starts in state MISSING with an empty map that collectCallSites fills.
     */
    public GroupCursor () {
        super(CursorState.MISSING);
        callSites = new HashMap<>();
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.ORIGIN;
    }

    @Override
    public MappedCursor apply (TransactionTree tree, TransactionCursorImpl cursor) {
        copyFrom(cursor);
        groupSiteName = tree.getInfo();
        return this;
    }

    public void collectCallSites (GroupNameProvider provider, TransactionTree tree) {
        tree.visit(new TreeNode.NodeVisitor() {
            public boolean visitTree (TransactionTree node) throws Exception {
                if (node.getTransactionType() == TransactionType.REMOTE) {
                    final TorrenexCallSite site = TransactionTree.getCallSite(node.getName());
                    // groupSiteName is set by apply; without that call it is null and this
                    // comparison throws.
                    if (site != null && GroupCursor.this.groupSiteName.equals(provider.getGroupExecutionSiteName(site)))
                        addSample(site, node.getCount(), node.getTime());
                }
                // Returns true for every node, so no node is excluded by this visitor.
                return true;
            }

            public void leaveTree (TransactionTree node) throws Exception {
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

    protected void addSample (TorrenexCallSite site, long count, long time) {
        // The first sample for a site creates its stats entry; later samples for the same site
        // accumulate into it.
        callSites.computeIfAbsent(site, s -> new CallSiteStats(s)).add(count, time);
    }

    public boolean isGrouped() {
        return true;
    }

    public interface GroupNameProvider {
        String getGroupExecutionSiteName (TorrenexCallSite site);
    }
}
