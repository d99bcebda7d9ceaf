/*
 * Declares session lookups keyed by a SessionId, optionally narrowed by a ConfigRef, that return a
 * BaseResult either directly or through a ResponseCallback, plus a batch save of Request objects.
 */
package com.torrenex.core.service;

import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.request.ConfigRef;
import com.torrenex.connection.Request;
import com.torrenex.connection.AgentConnection.ResponseCallback;

import java.io.IOException;
import java.util.Collection;

public interface DataStore {

	BaseResult getSession(SessionId sessionId) throws IOException;

	BaseResult getSessionData(SessionId sessionId, ConfigRef configRef) throws IOException;

	/**
	 * Unlike readTypedData, this form declares IOException and leaves the callback's result type
	 * open.
	 */
	void readData(SessionId sessionId, ConfigRef configRef, ResponseCallback<?> callback)
			throws IOException;

	<T extends BaseResult> void readTypedData(SessionId sessionId, ConfigRef configRef,
			ResponseCallback<T> callback);

	void saveRecords(Collection<Request> toSave);
}
