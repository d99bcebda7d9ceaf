/*
 * Folds a visited tree into a target Transaction: the first node with a nonzero count adds its
 * data into the target itself, later nodes into children of the moving target, and each source
 * node is cleared once copied. setTarget must precede each walk because it resets the first-node
 * flag.
 */
package com.torrenex.agent.sampling;

public class MergingVisitor implements TreeNode.NodeVisitor {
  private boolean first = true;
  private Transaction target;

  public MergingVisitor setTarget(Transaction transaction) {
    this.target = transaction;
    this.first = true;
    return this;
  }
  
  public boolean enter(Transaction transaction) throws Exception {
    // Zero-count nodes return false before the target moves.
    if (transaction.getCount() == 0) return false;
    // the first visited node is merged into the target itself
    if (!first) target = (Transaction) target.getOrCreateChild(transaction);
    first = false;
    target.addData(transaction);
    if (transaction.getLevel() != 0) {
      target.setLevel(transaction.getLevel());
    }
    transaction.clear();
    return true;
  }
  
  public void exit(Transaction transaction) throws Exception {
    target = (Transaction) target.getParent();
  }
  
  @Override
  public void postVisit(TreeNode node) throws Exception {
    exit((Transaction) node);
  }

  @Override
  public boolean preVisit(TreeNode node) throws Exception {
    return enter((Transaction)node);
  }
}
