package com.torrenex.callsite;

import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.server.DatabaseAccess.ConnectionKind;

import java.sql.Connection;
import java.sql.SQLException;

import org.jooq.lambda.fi.util.function.CheckedBiConsumer;

/**
 * Name table whose two entry points share one id lookup with fixed arguments.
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
  public long findOrInsertId(final String callSite, final EntryKind entryKind, final IdAllocator callIdAllocator)
      throws SQLException
  {
    // The entry kind is ignored; every call runs the same lookup with -1 and false, as findOrInsertIdAsInt
    // does.
    return resolveId(callSite, callIdAllocator, -1, false);
  }

  /**
   * The int cast drops the high bits of the long id, so an id above Integer.MAX_VALUE
   * wraps, for example 2^31 becomes -2^31.
   */
  public synchronized int findOrInsertIdAsInt(String callsite, IdAllocator callIdAllocator) throws SQLException
  {
    return (int) resolveId(callsite, callIdAllocator, -1, false);
  }
}
