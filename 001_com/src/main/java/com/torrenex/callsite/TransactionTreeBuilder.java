/*
 * Folds a sampled transaction tree into a new ProcessedTransaction tree by walking it with a
 * visitor. Nodes are merged under their parent by a key built from name, policy type, transaction
 * type and description id. Remote nodes take the name of their consolidated call site, or are
 * skipped when none is found. Other nodes get a description id, and capped descriptions are
 * swapped for a placeholder and reported to the listener. The visitor keeps a cursor, current, and
 * a stack of flags, one per entered node, so each exit climbs only when its matching enter kept
 * the node.
 */
package com.torrenex.callsite;

import com.google.inject.Singleton;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.TreeNode.NodeVisitor;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.callsite.IdAllocator;

@Singleton
public class TransactionTreeBuilder {

    /**
     * Gets notices when the builder drops a call site or puts a placeholder in place of a capped
     * transaction or payload description.
     */
    public interface TreeListener {

        void onCallSiteDropped();

        void onDescriptionCapped(String description);

        void onPayloadCapped(String description);

    }

    private final DescriptionCache descriptions;
    private final IdAllocator ids;
    private final CallSiteCache callSites;
    private final TreeListener listener;

    public TransactionTreeBuilder(DescriptionCache descriptions, IdAllocator ids, CallSiteCache callSites,
            TreeListener listener) {
        this.descriptions = descriptions;
        this.ids = ids;
        this.callSites = callSites;
        this.listener = listener;
    }

    /**
     * Builds a fresh tree on each call; seed goes, with each node id, into every call site created
     * here.
     */
    public ProcessedTransaction buildTree(final Transaction transaction, final long seed) {
        final ProcessedTransaction root = new ProcessedTransaction();
        transaction.visit(new NodeVisitor() {

            ProcessedTransaction current = root;
            // Serves only to build child keys through keyFor and is never attached to the returned
            // tree.
            final ProcessedTransaction keys = new ProcessedTransaction();
            // one entry per entered node: whether it was added to the tree
            final NameList<Boolean> included = new NameList<>();

            @Override
            public boolean preVisit(TreeNode treeNode) throws Exception {
                return enter((Transaction) treeNode);
            }

            public boolean enter(Transaction node) throws Exception {
                boolean keep = true;
                // The visited root adds no child of its own; only its call site, if it has one, is
                // attached to root.
                if (node != transaction) {
                    String name = node.getName();
                    // Stays 0 for remote nodes, so their keys differ only by name, policy type and
                    // transaction type.
                    long descriptionId = 0;
                    if (node.getTransactionType() == TransactionType.REMOTE) {
                        // remote calls are merged by their consolidated call site; unknown ones are skipped
                        TorrenexCallSite callSite = TransactionTree.getCallSite(name);
                        TorrenexCallSite site = callSites.lookupConsolidated(callSite, true);
                        if (site == null) {
                            keep = false;
                        } else if (site != callSite) {
                            name = site.toString();
                        }
                    } else {
                        descriptionId = descriptions.findOrInsertId(name, EntryKind.TRANSACTION, ids);
                        if (descriptions.isCapped(descriptionId)) {
                            listener.onDescriptionCapped(name);
                            // Every capped name gets this same placeholder, so those nodes merge
                            // into one child per parent, policy and type.
                            name = "<capped description>";
                        }
                    }
                    if (keep) {
                        // Moves the cursor down to the child for this key; a later node with an
                        // equal key under the same parent adds its time and count to that child.
                        current = (ProcessedTransaction) current.getOrCreateChild(keys.keyFor(name, node.getPolicyTypeString(),
                                node.getTransactionType(), descriptionId));
                        current.addTime(node.getTime());
                        current.addCount(node.getCount());
                        for (Payload payload : node.getPayloads()) {
                            long payloadId = descriptions.findOrInsertId(payload.getDescription(), EntryKind.PAYLOAD, ids);
                            if (descriptions.isCapped(payloadId)) {
                                listener.onPayloadCapped(payload.getDescription());
                                // Changes the description on the source payload object itself
                                // before it is added.
                                payload.setDescription("<capped description>");
                            }
                            current.addPayload(payload, false, null);
                        }
                    }
                }
                if (keep) {
                    if (node.getId() != 0) {
                        // A null result is reported as a dropped call site, and the node's time,
                        // count and payloads stay in the tree.
                        TorrenexCallSite site = callSites.consolidate(node, new TorrenexCallSite(node.getId(), seed));
                        if (site == null) {
                            listener.onCallSiteDropped();
                        }
                        current.attachCallSite(site);
                    }
                }
                // Skipped nodes push false, so exit leaves the cursor alone; enter always returns
                // true, so their children are still visited and attach to the nearest kept
                // ancestor.
                included.push(keep);
                return true;
            }

            @Override
            public void postVisit(TreeNode treeNode) throws Exception {
                exit((Transaction) treeNode);
            }

            public void exit(Transaction node) throws Exception {
                // Pops the flag pushed by the matching enter; nested enter and exit calls keep
                // pushes and pops paired.
                if (included.pop()) {
                    current = (ProcessedTransaction) current.getParent();
                }
            }
        });
        return root;
    }
}
