/*
 * Three log levels, each with a display label returned by toString and a numeric database id. A
 * static map keyed by id is filled after the constants exist. fromDatabaseId falls back to INFO
 * for an unknown id, while findByName returns null unless a constant's name matches exactly, case
 * included.
 */
package com.torrenex.agent.config.base;

import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

public enum LogCategory {

	INFO("Info", 1), WARNING("Warning", 2), ERROR("Error", 3);

	private String verbose;
	private final short databaseId;
	private static final Cache<LogCategory> databaseIdToLogCategory = new HashIdMap<LogCategory>();

	static {
		for (final LogCategory logCategory : values()) {
			databaseIdToLogCategory.put(logCategory.getDatabaseId(), logCategory);
		}
	}

	private LogCategory(final String verbose, final int databaseId) {
		this.verbose = verbose;
		// Narrowed to short; the ids 1 to 3 fit without loss.
		this.databaseId = (short) databaseId;
	}

	public short getDatabaseId() {
		return this.databaseId;
	}

	@Override
	public String toString() {
		return this.verbose;
	}

	public static LogCategory fromDatabaseId(final int id) {
		LogCategory logCategory = databaseIdToLogCategory.get(id);
		// Any id with no constant, for example 0 or 7, yields INFO rather than null.
		if (logCategory == null) {
			logCategory = INFO;
		}
		return logCategory;
	}

	public static LogCategory findByName(final String name) {
		for (final LogCategory category : values()) {
			if (category.name().equals(name)) {
				return category;
			}
		}
		return null;
	}
}
