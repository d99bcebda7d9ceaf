/*
 * Builds a copy of a transaction tree while a TreeNode walk calls preVisit and postVisit, adding
 * each visited node's time, count, payloads and nonzero level into a matching child of a cursor
 * that starts at a fresh Transaction. The node passed to setRoot is added into the starting node
 * itself, so setRoot must come before the walk. With merge on, empty nodes make enter return
 * false.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.probe.Payload;

public class AggregatingVisitor implements TreeNode.NodeVisitor {
  private Transaction current;
  private Transaction root;
  private final boolean merge;

  public Transaction getCurrent() {
    return current;
  }

  public AggregatingVisitor(boolean merge) {
    this.merge = merge;
    current = new Transaction();
  }
  
  public void setRoot(Transaction root) {
    this.root = root;
  }

  public boolean enter(final Transaction transaction) throws Exception {
    // Identity check, not equals: only that exact root object stays on the current node.
    if (transaction != root) {
      if (merge && transaction.getCount() == 0 && transaction.getTime() == 0) {
        return false;
      } else {
        current = (Transaction) current.getOrCreateChild(transaction);
      }
    }
    current.addTime(transaction.getTime());
    current.addCount(transaction.getCount());
    for (Payload payload : transaction.getPayloads()) {
      current.addPayload(payload);
    }
    // A zero level counts as unset and keeps the copy's level.
    if (transaction.getLevel() != 0) {
      current.setLevel(transaction.getLevel());
    }
    return true;
  }

  public void exit(Transaction transaction) {
    if (transaction != root) {
      current = (Transaction) current.getParent();
    }
  }

  @Override
  public void postVisit(TreeNode node) throws Exception {
    exit((Transaction) node);
  }

  @Override
  public boolean preVisit(TreeNode node) throws Exception {
    return enter((Transaction) node);
  }
}
