/*
 * Merges a TransactionTree into another by visiting the source: each source node is matched or
 * created under current, its time, count and payloads are added and its call sites united. start
 * names the source root and the target node; the root's values go into that target directly.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.probe.Payload;
import com.torrenex.data.transactions.TransactionTree;

import java.util.HashSet;

public class TreeMerger implements TreeNode.NodeVisitor
{
    private TransactionTree current;
    private TransactionTree root;

    public TreeMerger start(TransactionTree root, TransactionTree current)
    {
        this.root = root;
        this.current = current;
        return this;
    }

    public boolean enter(TransactionTree t) throws Exception
    {
        if (t != root)
        {
            // Descends for every node but the source root, matching how leave climbs back.
            current = current.getOrCreateChild(t);
        }
        current.addTime(t.getTime());
        current.addCount(t.getCount());
        for (Payload p : t.getPayloads())
        {
            current.addPayload(p);
        }
        if (t.getCallSites() != null)
        {
            // The call-site set is created on first need, then the source sites are added to it.
            if (current.getCallSites() == null)
            {
                current.setCallSites(new HashSet<>());
            }
            current.getCallSites().addAll(t.getCallSites());
        }
        return true;
    }

    public void leave(TransactionTree t)
    {
        if (t != root)
        {
            current = current.getParent();
        }
    }

    @Override
    public void postVisit(TreeNode node) throws Exception
    {
        leave((TransactionTree) node);
    }

    @Override
    public boolean preVisit(TreeNode node) throws Exception
    {
        return enter((TransactionTree) node);
    }
}
