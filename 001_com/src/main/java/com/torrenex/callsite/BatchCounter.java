package com.torrenex.callsite;

import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.server.DatabaseAccess.ConnectionKind;

import java.sql.Connection;
import java.sql.SQLException;

import org.jooq.lambda.fi.util.function.CheckedBiConsumer;

/**
 * Counting executor whose two entry points share one batch call with fixed arguments.
 */
public class BatchCounter
    extends JdbcExecutor
{

  public BatchCounter(Connection dbConnection, String sqlQuery, ConnectionKind dbConnectionKind,
      CheckedBiConsumer<Connection, VmIdConsumer> vmIdFetcher) throws SQLException
  {
    super(dbConnection, sqlQuery, dbConnectionKind, vmIdFetcher);
  }

  @Override
  public long count(final String callSite, final EntryKind entryKind, final IdAllocator callIdAllocator)
      throws SQLException
  {
    // The entry kind is ignored; every call runs the same batch with -1 and false, as countAsInt
    // does.
    return executeBatch(callSite, callIdAllocator, -1, false);
  }

  /**
   * The int cast drops the high bits of the long batch result, so a count above Integer.MAX_VALUE
   * wraps, for example 2^31 becomes -2^31.
   */
  public synchronized int countAsInt(String callsite, IdAllocator callIdAllocator) throws SQLException
  {
    return (int) executeBatch(callsite, callIdAllocator, -1, false);
  }
}
