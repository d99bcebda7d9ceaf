package com.torrenex.agent.base.util;

/**
 * Start-up settings that depend on whether the agent was attached to a running VM.
 */
public class AttachHelper {

	/**
	 * In attach mode the application is already running, so no start-up delay is allowed.
	 */
	public static void initialize(boolean attachMode) {
		AgentFlags.setAttachMode(attachMode);
	}
}
