package com.torrenex.agent.config;

/**
 * Kind of a node in the JVM tree, with the id stored for it in the database and in config files.
 */
public enum VmType {

	GROUP("Group", 0), NAMED("Named JVM", 1), POOL("JVM pool", 2), POOLED("Pooled JVM", 3);

	private final String verbose;
	private final int databaseId;

	private VmType(final String verbose, final int databaseId) {
		this.verbose = verbose;
		this.databaseId = databaseId;
	}

	public int getDatabaseId() {
		return this.databaseId;
	}

	/**
	 * The type of the node that holds a JVM of this type: a pool for pooled JVMs, else a group.
	 */
	public VmType getParentType() {
		return this == POOLED ? POOL : GROUP;
	}

	@Override
	public String toString() {
		return this.verbose;
	}

	/**
	 * Unknown ids fall back to GROUP, the type whose id is 0.
	 */
	public static VmType fromDatabaseId(final int id) {
		for (final VmType type : values()) {
			if (type.databaseId == id) {
				return type;
			}
		}
		return GROUP;
	}
}
