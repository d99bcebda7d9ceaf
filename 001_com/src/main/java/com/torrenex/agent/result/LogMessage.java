/*
 * Carries one log message over the protocol with its category, critical flag and optional string
 * details. write sends the message, flag, category name, detail count and pairs in that order, and
 * read consumes them in the same order. read creates the details map only for a positive count,
 * and getAdditionalInfo returns an empty map when there are none.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogMessage implements ProtocolMessage {
	private String message;

	private LogCategory category;

	private boolean critical;

	private Map<String, String> additionalInfo;

	public LogMessage(String message, LogCategory category, boolean critical) {
		this.message = message;
		this.category = category;
		this.critical = critical;
	}

	public LogMessage() {
	}

	public Map<String, String> getAdditionalInfo() {
		// Never returns null, so callers and write can iterate without a check.
		return additionalInfo == null ? Collections.<String, String> emptyMap() : additionalInfo;
	}

	public String getMessage() {
		return message;
	}

	public LogCategory getCategory() {
		return category;
	}

	public boolean isCritical() {
		return critical;
	}

	@Override
	public String toString() {
		return "Message{" +
				"additionalInfo=" + additionalInfo + '}';
	}

	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		message = in.readUTF();
		critical = in.readBoolean();
		// valueOf throws IllegalArgumentException when the text names no LogCategory constant.
		category = LogCategory.valueOf(in.readUTF());
		int additionalInfoCount = in.readInt();
		if (additionalInfoCount > 0) {
			additionalInfo = new HashMap<String, String>();
			for (int i = 0; i < additionalInfoCount; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				additionalInfo.put(key, value);
			}
		}
	}

	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		// The message goes through ClassNames.writeTruncatedUTF while read uses readUTF, so the two
		// formats must stay compatible.
		ClassNames.writeTruncatedUTF(out, message);
		out.writeBoolean(critical);
		// category must be set; the no-arg constructor leaves it null.
		out.writeUTF(category.name());
		out.writeInt(getAdditionalInfo().size());
		for (Map.Entry<String, String> entry : getAdditionalInfo().entrySet()) {
			out.writeUTF(entry.getKey());
			try {
				String string = entry.getValue();
				// Values over 50000 chars are cut to their first 50000. Any failure, including a
				// null value or text that encodes to more than 65535 bytes, writes an empty string
				// in its place.
				if (string.length() > 50000) {
					string = string.substring(0, 50000);
				}
				out.writeUTF(string);
			} catch (Throwable ex) {
				out.writeUTF("");
			}
		}
	}

	@Override
	public ProtocolVersion getProtocolRequirement()
	{
		return ProtocolVersion.V1;
	}

}
