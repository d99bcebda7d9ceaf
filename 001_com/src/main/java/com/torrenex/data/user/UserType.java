/*
 * Two user kinds whose toString returns the label, not the constant name.
 */
package com.torrenex.data.user;

/**
 * Defines how a user authenticates.
 */
public enum UserType
{
	LOCAL("Local"), LDAP("LDAP");

	private String label;

	private UserType(final String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
