package com.torrenex.diagnostics;

import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.NamePart;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.server.DatabaseAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DataRetention extends DatabaseAccess {
	
	public static abstract class RetentionProvider {
		
		public int getRetentionDays() {
			// Subclasses must override this; otherwise every scheduled run throws, and the
			// scheduler task catches and logs it.
			throw new UnsupportedOperationException();
		}
		
		protected long retentionMillis() {
			// The long literal keeps the product out of int range. For example, 3 days gives
			// 3*24*60*60*1000 = 259,200,000 ms.
			return getRetentionDays()*24l*60*60*1000;
		}
		
		/**
		 * Deletes the rows of the table whose time column, in epoch millis, is strictly older than
		 * the given time; a store with its own delete overrides this.
		 */
		protected void deleteOlderThan(Connection connection, String table, String timeColumn, long time) throws SQLException {
			try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + timeColumn + " < ?")) {
				statement.setLong(1, time);
				statement.execute();
			}
		}
		
	}
	
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("consolidation", false, 5));
	
	private String table;
	private String timeColumn;
	private RetentionProvider retention;

	public static void register(String table, String timeColumn, RetentionProvider retention) {
		register(table, timeColumn, 3, retention);
	}
	
	public static void register(String table, String timeColumn, int hours, RetentionProvider retention) {
		DataRetention dataRetention = new DataRetention(table, timeColumn, retention);
		// The hours are both the initial delay and the delay between
		// runs. With the default of 3, a run starts 3 hours after the previous one ends.
		executor.scheduleWithFixedDelay(() -> {
			// An exception escaping a scheduleWithFixedDelay task cancels all later runs, so
			// everything is caught here.
			try {
				dataRetention.consolidate();
			} catch (Throwable e) {
				AgentContext.DATA_LOGGER.error("error consolidating data", e);
			}
		}, hours, hours, TimeUnit.HOURS);		
	}

	private DataRetention(String table, String timeColumn, RetentionProvider retention) {
		this.table = table;
		this.timeColumn = timeColumn;
		this.retention = retention;
	}
	
	@MethodNaming(naming=
		@NamePart(text="consolidation")
	)
	private void consolidate() {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error consolidating " + table) {
			@Override
			public void execute(Connection connection) throws Exception {
				// Rows older than now minus the retention period are deleted.
				retention.deleteOlderThan(connection, table, timeColumn, System.currentTimeMillis()-retention.retentionMillis());
			}
		});
	}
	
}
