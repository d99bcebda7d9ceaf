/*
 * Carries a map from names to integers over the protocol as a count followed by name and int
 * pairs; write fills the stream from the instrumentation manager's per-package class counts, and
 * read rebuilds the map, turning slashes in each name into dots.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.base.util.IntBox;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ClassIdsResult extends BaseResult
{
	private Map<String, Integer> classIds;
	public Map<String, Integer> getClassIds()
	{
		return classIds;
	}

	public ClassIdsResult()
	{
	}

	@Override
	public void read(ProtocolContext context, DataInputStream input) throws IOException
	{
		// A fresh map on every read, so nothing from an earlier read survives; a count of zero
		// leaves it empty.
		classIds = new HashMap<String, Integer>();

		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			String className = input.readUTF();
			Integer id = input.readInt();
			// A name such as java/lang/String is stored as java.lang.String; a repeated name keeps
			// the last id read.
			classIds.put(className.replace('/', '.'), id);
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream output) throws IOException
	{
		final Map<String,IntBox> perClass = InstrumentationManager.getInstance().countClassesByPackage();
		output.writeInt(perClass.size());
		for (Map.Entry<String,IntBox> entry : perClass.entrySet())
		{
			output.writeUTF(entry.getKey());
			// The boxed count is written as a plain int after its key.
			output.writeInt(entry.getValue().value);
		}
	}
}
