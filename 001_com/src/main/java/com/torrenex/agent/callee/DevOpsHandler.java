package com.torrenex.agent.callee;

/**
 * Handlers of DevOps call sites. A transaction context keeps the handlers of each call site name
 * in an array of CallSiteHandler.
 */
public class DevOpsHandler {

	public interface CallSiteHandler {
	}
}
