/*
 * Copies a tree of ProcessedTransaction nodes into a TransactionTree as a visitor. preVisit moves
 * current into the matching child, creating it if needed, and adds time, count, payloads and call
 * site; postVisit moves back to the parent. start must come first, naming the node the walk begins
 * at and the tree node that receives it; that node is merged into current itself, not into a
 * child. A remote call whose call site resolves to a name is merged into a remote-group node named
 * after that call site.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.probe.Payload;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;

public class TransactionTreeBuilder implements TreeNode.NodeVisitor
{
    private ProcessedTransaction node;
    private TransactionTree current;
    /**
     * Used only through init to build the node handed to getOrCreateChild.
     */
    private TransactionTree root;
    private NameDictionaryProvider nameResolver;

    public TransactionTreeBuilder(NameDictionaryProvider nameResolver)
    {
        this.nameResolver = nameResolver;
        this.root = new TransactionTree();
    }

    public TransactionTreeBuilder start(ProcessedTransaction root, TransactionTree current)
    {
        this.node = root;
        this.current = current;
        return this;
    }

    public boolean enter(ProcessedTransaction t) throws Exception
    {
        if (t != node)
        {
            // Descends for every node except the start node, which mirrors the skip in leave.
            current = current.getOrCreateChild(createTree(t));
        }
        current.addTime(t.getTime());
        current.addCount(t.getCount());
        // The start node takes its name id from the call node; children keep the one given by
        // createTree, which is 0 for a remote group.
        if (t == node)
        {
            current.nameId(t.getNameId());
        }
        for (Payload p : t.getPayloads())
        {
            current.addPayload(p);
        }
        if (t.getCallSite() != null)
        {
            current.addCallSite(t.getCallSite());
        }
        return true;
    }

    public void leave(ProcessedTransaction t)
    {
        if (t != node)
        {
            // Climbs back only for nodes that enter descended for, keeping current balanced across
            // the walk.
            current = current.getParent();
        }
    }

    protected TransactionTree createTree(ProcessedTransaction t)
    {
        String name = t.getName();
        long nameId = t.getNameId();
        TransactionType transactionType = t.getTransactionType();
        // REMOTE calls resolve their call site through nameResolver; with a resolved name they
        // become REMOTE_GROUP, so calls sharing that name merge into one child.
        if (transactionType == TransactionType.REMOTE)
        {
            TorrenexCallSite callSite = TransactionTree.getCallSite(name);
            if (callSite != null)
            {
                String callSiteName = nameResolver.resolveName(callSite);
                if (callSiteName != null)
                {
                    name = callSiteName;
                    transactionType = TransactionType.REMOTE_GROUP;
                    // Group nodes carry no name id.
                    nameId = 0;
                }
            }
        }
        return root.init(nameId, name, transactionType, t.getPolicyTypeString());
    }

    @Override
    public void postVisit(TreeNode node) throws Exception
    {
        leave((ProcessedTransaction) node);
    }

    @Override
    public boolean preVisit(TreeNode node) throws Exception
    {
        return enter((ProcessedTransaction) node);
    }
}
