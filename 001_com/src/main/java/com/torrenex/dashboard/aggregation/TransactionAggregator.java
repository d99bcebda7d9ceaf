/*
 * Visits transaction trees and sums, per transaction, counts and times or overdue counts, while
 * keeping running totals of all and web counts. When per-minute arrays are attached, each counted
 * tree also adds its count times the current weight to the slot set by setSlot. One instance is
 * reused across several tree loads, with setOverdue and setSeries switched between them.
 */
package com.torrenex.dashboard.aggregation;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;

import java.util.HashMap;
import java.util.Map;

/**
 * Visitor that aggregates transaction counts per TransactionInfo and builds the per-minute dashboard counts
 */
class TransactionAggregator implements TreeNode.NodeVisitor
{
  /**
   * Starts at -1 so nothing is written to a slot until setSlot is called.
   */
  private int minuteIndex = -1;
  private long weight = 0L;
  private Map<TransactionInfo, DashboardTransaction> dashboardTransactions = new HashMap<>();
  private long[] allCounts;
  private long[] webCounts;
  private long totalCount;
  private long webCount;
  private boolean overdue;

  TransactionAggregator setOverdue(boolean overdue)
  {
    this.overdue = overdue;
    return this;
  }

  private DashboardTransaction dashboardFor(TransactionInfo info)
  {
    return dashboardTransactions.computeIfAbsent(info, t -> new DashboardTransaction(t.getName(), t.getType()));
  }

  @Override
  public boolean preVisit(TreeNode node) throws Exception
  {
    return this.accumulate((TransactionTree)node);
  }

  public boolean accumulate(TransactionTree tree) throws Exception
  {
    // Async payload roots count nothing and return false.
    if (tree.getTransactionType() == TransactionType.ASYNC_PAYLOAD_ROOT)
      return false;
    if (tree.getName() != null && !TransactionType.isRemote(tree.getTransactionType()))
    {
      long count = tree.getCount();
      // Overdue trees only add to the per-transaction overdue count, never to totals or slots.
      if (overdue)
      {
        dashboardFor(tree.getTransactionInfo()).countOverdue(count);
      }
      else if (count > 0 || tree.getTime() > 0)
      {
        dashboardFor(tree.getTransactionInfo()).count(tree.getPolicyType(), count, tree.getTime());
        totalCount += count;
        // The last slot is excluded, so it holds only what DashboardUpdater writes there; with 60
        // slots, indexes 0 to 58 can be filled, and negative indexes for trees older than the hour
        // are skipped.
        if (allCounts != null && minuteIndex >= 0 && minuteIndex < allCounts.length - 1)
          allCounts[minuteIndex] += count * weight;
        if (tree.getTransactionType() == TransactionType.WEB)
        {
          webCount += count;
          if (webCounts != null && minuteIndex >= 0 && minuteIndex < webCounts.length - 1)
            webCounts[minuteIndex] += count * weight;
        }
      }
      // Time is cleared only while a series is attached, after it has been counted.
      if (allCounts != null)
        tree.clearTime();
    }
    return true;
  }

  @Override
  public void postVisit(TreeNode node) throws Exception
  {
    postVisitTree((TransactionTree)node);
  }

  public void postVisitTree(TransactionTree treeNode) throws Exception
  {
    // no cleanup required
  }

  public TransactionAggregator setSeries(long[] all, long[] web)
  {
    this.allCounts = all;
    this.webCounts = web;
    return this;
  }

  public long getTotalCount()
  {
    return totalCount;
  }

  public long getWebCount()
  {
    return webCount;
  }

  public boolean hasSeries()
  {
    return allCounts != null;
  }

  public void setSlot(int minuteIndex, long weight)
  {
    this.minuteIndex = minuteIndex;
    this.weight = weight;
  }

  public Map<TransactionInfo, DashboardTransaction> getDashboardTransactions()
  {
    return dashboardTransactions;
  }
}
