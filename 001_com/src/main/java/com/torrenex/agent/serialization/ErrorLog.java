package com.torrenex.agent.serialization;

import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.WrappedResult;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The agent's link to the server. This holds the protocol constants both sides check during the
 * handshake, and the pushes the agent sends unasked, which the connection writes as WrappedResults.
 */
public class ErrorLog {

	/**
	 * Oldest protocol version the server accepts from an agent (the number of ProtocolVersion.V1).
	 */
	public static final int MIN_VERSION = 1;

	private static final ErrorLog INSTANCE = new ErrorLog();

	private final BlockingQueue<WrappedResult> pushes = new LinkedBlockingQueue<WrappedResult>();

	public static ErrorLog getInstance() {
		return INSTANCE;
	}

	/**
	 * Queues a push of result under the given type; a context prepares the result for writing
	 * right away. requestId is the async request the result answers, 0 for none (request ids
	 * start at 1).
	 */
	public void send(SessionId type, Properties properties, BaseResult result, ProtocolContext context, long requestId) {
		if (context != null) {
			result.prepare(context);
		}
		pushes.add(new WrappedResult(requestId > 0 ? requestId : WrappedResult.NO_INSTANCE_ID, type, result, properties));
	}

	/**
	 * The next push to write, waiting for one.
	 */
	public WrappedResult takePush() throws InterruptedException {
		return pushes.take();
	}

	private static volatile String lastClassName;

	private static volatile ClassLoader lastClassLoader;

	/**
	 * Notes the class being transformed (its internal name and loader), so that a failure in the
	 * transform can be traced to it.
	 */
	public static void recordClass(String internalClassName, ClassLoader classLoader) {
		lastClassName = internalClassName;
		lastClassLoader = classLoader;
	}
}
