package com.torrenex.connection;

import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.serialization.SessionId;

/**
 * One queued request for AgentConnection.saveRecords. The payload and callback may be null; a null
 * payload falls back to the id's default payload.
 */
public class Request {

	private final SessionId type;
	private final ConfigRef payload;
	private final AgentConnection.ResponseCallback<?> callback;
	
	public Request(SessionId type, ConfigRef payload, AgentConnection.ResponseCallback<?> callback) {
		this.type = type;
		this.payload = payload;
		this.callback = callback;
	}

	SessionId getType() {
		return type;
	}

	ConfigRef getPayload() {
		return payload;
	}

	AgentConnection.ResponseCallback<?> getCallback() {
		return callback;
	}
	
}
