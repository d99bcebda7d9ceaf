package com.torrenex.agent.transaction.visitor;

import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.TreeTextPrinter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a transaction tree for the log: one line a node with its name, policy type, count and
 * time, followed by its payloads.
 */
public class TransactionTreeVisitor<T> extends TreeTextPrinter {

  public TransactionTreeVisitor(Appendable out) {
    super(out);
  }

  @Override
  protected void appendInfo(Appendable out, TreeNode node) throws IOException {
    Transaction t = (Transaction) node;
    out.append(t.getInfo() == null ? "<root>" : t.getName()).append(" [").append(String.valueOf(t.getPolicyTypeString()))
        .append("] count=").append(String.valueOf(t.getCount())).append(" time=").append(String.valueOf(t.getTime()));
  }

  @Override
  protected List getAdditionalLines(TreeNode node) {
    List<String> lines = new ArrayList<String>();
    for (Payload payload : ((Transaction) node).getPayloads()) {
      lines.add("payload: " + payload);
    }
    return lines;
  }
}
