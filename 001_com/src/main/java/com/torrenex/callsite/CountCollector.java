/*
 * Sums transaction counts and times over a node tree, visiting every node but counting only named,
 * non-remote ones. Web transactions are summed a second time into webTotals. Each node's count
 * goes into the bucket for its policy type.
 */
package com.torrenex.callsite;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.Node;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.dashboard.TransactionCount;

public class CountCollector implements TreeNode.NodeVisitor<Node<?, ?>> {

    public static class TransactionCounts extends TransactionCount {
        /**
         * Time is added for every policy, but the count only for the four known ones; any other
         * policy adds time without a count.
         */
        private void addCount(TransactionTreePolicyType policy, long count, long time) {
            this.time += time;
            switch (policy) {
            case NORMAL:
                normal += count;
                break;
            case SLOW:
                slow += count;
                break;
            case VERY_SLOW:
                verySlow += count;
                break;
            case ERROR:
                error += count;
                break;

            default:
                break;
            }
        }

        /**
         * Sum of the four count buckets; time is not included.
         */
        public long total() {
            return getNormal() + getSlow() + getVerySlow() + getError();
        }
    }

    private TransactionCounts totals = new TransactionCounts();
    private TransactionCounts webTotals = new TransactionCounts();

    @Override
    public boolean preVisit(Node<?, ?> node) throws Exception {
        if (node.getName() != null && !TransactionType.isRemote(node.getTransactionType())) {
            totals.addCount(node.getPolicyType(), node.getCount(), node.getTime());
            if (node.getTransactionType() == TransactionType.WEB) {
                webTotals.addCount(node.getPolicyType(), node.getCount(), node.getTime());
            }
        }
        // Returning true goes on into the children, so nested nodes are summed as well.
        return true;
    }

    @Override
    public void postVisit(Node<?, ?> node) throws Exception {
    }

    public TransactionCounts getTotals() {
        return totals;
    }

    public TransactionCounts getWebTotals() {
        return webTotals;
    }

}
