package com.torrenex.data.user;

/**
 * User form definition
 */
public interface UserSpec
{
	/**
	 * Username. This is the field used during log in. 
	 */
	public abstract String getLoginName();

	/**
	 * Holds the name entered at log in, the full name and the email address.
	 */
	public abstract void setLoginName(String loginName);

	/**
	 * The user's full name.
	 */
	public abstract String getFullName();

	public abstract void setFullName(String fullName);

	/**
	 * User's email address.
	 */
	public abstract String getEmail();

	public abstract void setEmail(String email);
}
