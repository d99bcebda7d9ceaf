package com.torrenex.data.config;

import com.torrenex.core.util.Obfuscator;

public interface AuthenticationContainer {
	
	boolean isAuthenticate();
	void setAuthenticate(boolean authenticate);
	String getUserName();
	void setUserName(String userName);
	String getPassword();
	void setPassword(String password);
	
	
	/**
	 * Stores the transformed values back through the setters, leaving the flag untouched.
	 */
	default void obfuscate() {
		setPassword(Obfuscator.obfuscate(getPassword()));
		setUserName(Obfuscator.obfuscate(getUserName()));
	}
	
	default void deobfuscate() {
		setPassword(Obfuscator.deobfuscate(getPassword()));
		setUserName(Obfuscator.deobfuscate(getUserName()));
	}

}
