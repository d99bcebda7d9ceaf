package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A JFR recording of the given length, with either a predefined profile of the monitored VM's
 * lib/jfr directory (profileName) or the settings text of a JFR configuration file.
 */
public class JfrRequest extends ConfigRef {

	private String name;

	private int durationSeconds;

	private String profileName;

	private String settings;

	public JfrRequest() {
	}

	public JfrRequest(String name, int durationSeconds, String profileName, String settings) {
		this.name = name;
		this.durationSeconds = durationSeconds;
		this.profileName = profileName;
		this.settings = settings;
	}

	public String getName() {
		return name;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	/**
	 * Null when the settings text is used.
	 */
	public String getProfileName() {
		return profileName;
	}

	public String getSettings() {
		return settings;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeInt(durationSeconds);
		ListStreams.writeOptionalUTF(out, profileName);
		// a configuration file may be longer than writeUTF allows
		byte[] text = (settings == null ? "" : settings).getBytes(StandardCharsets.UTF_8);
		out.writeInt(text.length);
		out.write(text);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		name = in.readUTF();
		durationSeconds = in.readInt();
		profileName = ListStreams.readOptionalUTF(in);
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		settings = new String(text, StandardCharsets.UTF_8);
	}
}
