/*
 * Wraps a nested result with an instance id, string properties and a SessionId type. write emits
 * the id, property count and pairs, the type name and the nested body, then marks the context
 * finished. If the context holds a deferred WrappedResult, that result's body is written instead.
 * read rebuilds the nested result through type.createResult() before delegating to it, and
 * prepare, finish and setTimestamp are forwarded to the nested result.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.SessionId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Holds instance and protocol information.
 * 
 */
public class WrappedResult extends BaseResult {
	public static final String NAME_KEY = "name";

	public static final String INBOX_ALL_KEY = "inboxAll";

	public static final long NO_INSTANCE_ID = -1;

	private long instanceId;

	private Properties properties;

	private SessionId type;

	private BaseResult nested;

	public WrappedResult() {
	}

	public WrappedResult(long instanceId, SessionId type, BaseResult result, Properties properties) {
		this.instanceId = instanceId;
		this.properties = properties;
		this.type = type;
		this.nested = result;
	}

	public SessionId getType() {
		return type;
	}

	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		// A WrappedResult under deferredData replaces this instance's own body on write.
		WrappedResult deferredData = (WrappedResult) context.get("deferredData");
		if (deferredData == null) {
			writeBody(context, out);
		} else {
			deferredData.writeBody(context, out);
		}
		context.setFinished(true);
	}

	protected void writeBody(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeLong(instanceId);
		if (properties == null) {
			// Null properties are written as count 0, so read still yields an empty Properties.
			out.writeInt(0);
		} else {
			out.writeInt(properties.size());
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				out.writeUTF(entry.getKey().toString());
				out.writeUTF(entry.getValue().toString());
			}
		}
		out.writeUTF(type.name());
		nested.write(context, out);
	}

	@Override
	public void setTimestamp(long timestamp) {
		super.setTimestamp(timestamp);
		// nested stays null after the no-arg constructor until read runs, hence the check.
		if (nested != null) {
			nested.setTimestamp(timestamp);
		}
	}

	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		instanceId = in.readLong();
		properties = new Properties();
		int propertySize = in.readInt();
		for (int i = 0; i < propertySize; i++) {
			String key = in.readUTF();
			String value = in.readUTF();
			properties.put(key, value);
		}
		type = SessionId.valueOf(in.readUTF());
		// The type read from the stream chooses the result class that parses the rest.
		nested = type.createResult();
		nested.read(context, in);
	}

	public void finish(ProtocolContext context) {
		nested.finish(context);
	}

	public void prepare(ProtocolContext context) {
		nested.prepare(context);
	}

	public long getInstanceId() {
		return instanceId;
	}

	public BaseResult getNested() {
		return nested;
	}

	public Properties getProperties() {
		return properties;
	}

}
