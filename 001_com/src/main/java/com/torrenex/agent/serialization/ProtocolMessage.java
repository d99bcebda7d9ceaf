/*
 * Describes a serializable message that writes and reads itself on data streams through a shared
 * ProtocolContext and reports the protocol version it requires.
 */
package com.torrenex.agent.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public interface ProtocolMessage extends Serializable {

	void write(ProtocolContext context, DataOutputStream destination) throws IOException;
	
	void read(ProtocolContext context, DataInputStream source) throws IOException;
	
	ProtocolVersion getProtocolRequirement();
}
