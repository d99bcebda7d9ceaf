package com.torrenex.agent.sampling;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Prints a tree as text, one node a line indented by its depth, followed by the node's additional
 * lines. Without an Appendable, the text is collected and returned by toString.
 */
public abstract class TreeTextPrinter implements TreeNode.NodeVisitor {

  private final Appendable out;
  private int depth;

  public TreeTextPrinter(Appendable out) {
    this.out = out != null ? out : new StringBuilder();
  }

  protected abstract void appendInfo(Appendable out, TreeNode node) throws IOException;

  protected List getAdditionalLines(TreeNode node) {
    return Collections.emptyList();
  }

  @Override
  public boolean preVisit(TreeNode node) throws Exception {
    indent();
    appendInfo(out, node);
    out.append('\n');
    depth++;
    for (Object line : getAdditionalLines(node)) {
      indent();
      out.append(String.valueOf(line)).append('\n');
    }
    return true;
  }

  @Override
  public void postVisit(TreeNode node) {
    depth--;
  }

  private void indent() throws IOException {
    for (int i = 0; i < depth; i++) {
      out.append("  ");
    }
  }

  @Override
  public String toString() {
    return out.toString();
  }
}
