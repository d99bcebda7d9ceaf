package com.torrenex.agent.callee;

/**
 * Which classes loaders created by the agent take from the bootstrap class path, where the agent
 * itself is loaded, so that woven code and the agent share one copy of them.
 */
public class ClassLoaderCallee {

	public static boolean useSystemClassLoader(String className) {
		return className.startsWith("com.torrenex.agent.");
	}
}
