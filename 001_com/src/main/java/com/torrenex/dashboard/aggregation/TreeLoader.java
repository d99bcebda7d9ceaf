/*
 * Feeds each loaded tree into a TransactionAggregator and records the earliest and latest tree
 * timestamps seen. With a series attached a tree is visited in processTree after its minute slot
 * is set; otherwise it is visited in finishTree.
 */
package com.torrenex.dashboard.aggregation;

import com.torrenex.data.base.Interval;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.sampling.NameDictionaryProvider;

import java.sql.SQLException;

/**
 * Tree visitor that feeds the loaded trees into a TransactionAggregator
 */
class TreeLoader extends NameDictionaryProvider.TreeVisitorBase
{
  long maxTime = Long.MIN_VALUE;
  long minTime = Long.MAX_VALUE;
  long endTime;
  TransactionTree tree;
  TransactionAggregator snapshot;

  TreeLoader(TransactionAggregator snapshot, long endTime)
  {
    this.snapshot = snapshot;
    this.endTime = endTime;
  }

  @Override
  protected void processTree(long time, long totalTime) throws SQLException
  {
    maxTime = Math.max(time, maxTime);
    minTime = Math.min(time, minTime);
    if (snapshot.hasSeries())
    {
      // The slot counts back whole minutes from endTime, e.g. a tree three minutes earlier goes to
      // 59 - 3 = 56; the weight is the rollup count for totalTime.
      snapshot.setSlot(DashboardUpdater.MINUTE_SLOTS - 1 - (int)((endTime - time) / Interval.MINUTE.getMillis()), NameDictionaryProvider.getRollupCount(totalTime));
      tree.visit(snapshot);
    }
  }

  @Override
  protected void finishTree(long timestamp, byte quality) throws SQLException
  {
    if (!snapshot.hasSeries())
      tree.visit(snapshot);
  }

  @Override
  public boolean requiresFullTree()
  {
    return false;
  }

  @Override
  public TransactionTree createTree(long time, byte quality)
  {
    tree = new TransactionTree();
    return tree;
  }
}
