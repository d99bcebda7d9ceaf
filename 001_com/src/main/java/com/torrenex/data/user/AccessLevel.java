/*
 * Three access levels in ascending order of rank, each with a display label and a flag for access
 * to all groups.
 */
package com.torrenex.data.user;

public enum AccessLevel
{
	VIEWER("Viewer", true),
	PROFILER("Profiler", false),
	ADMIN("Admin", true);

	public static AccessLevel DEFAULT = PROFILER;

	private String label;
	private boolean allGroups;

	private AccessLevel(String label, boolean allGroups)
	{
		this.label = label;
		this.allGroups = allGroups;
	}

	public boolean isAllGroups()
	{
		return allGroups;
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * Compares declaration order, VIEWER then PROFILER then ADMIN, so ADMIN.isAtLeast(VIEWER) is 2
	 * >= 0, true; reordering the constants changes every check.
	 */
	public boolean isAtLeast(AccessLevel level)
	{
		return this.ordinal() >= level.ordinal();
	}
}
