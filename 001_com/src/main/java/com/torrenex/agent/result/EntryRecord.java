/*
 * A name with start and end values, serialized as two longs then a UTF string; -1 and null mark
 * unset fields.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EntryRecord {

	long start = -1;
	long end = -1;
	String name = null;

	public EntryRecord() {
	}

	public EntryRecord(DataInput in, ProtocolContext context) throws IOException {
		start = in.readLong();
		end = in.readLong();
		name = in.readUTF();
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeLong(start);
		out.writeLong(end);
		// name must be set first, because writeUTF cannot write null.
		out.writeUTF(name);
	}

	@Override
	public String toString() {
		return name + ": " + start + ", " + end;
	}

	public boolean isValid() {
		// Valid only when both values are positive and the name exists and does not start with
		// '<'; a default record fails every check.
		return end > 0 && start > 0 && name != null && !name.startsWith("<");
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public String getName() {
		return name;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setName(String name) {
		this.name = name;
	}
}
