/*
 * Transfers probe metadata keyed by probe name: write emits a flags int of 64 followed by the
 * descriptors of the registered probe contexts, and read takes the flags first, then keeps reading
 * entries while a leading boolean is true, parsing each with those flags.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.FrontendProbeMetaData;
import com.torrenex.agent.base.stream.PointerDataInputStream;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProbeMetaDataResult extends BaseResult
{
	private Map<String,FrontendProbeMetaData> metaDataMap = new HashMap<String, FrontendProbeMetaData>();

	public ProbeMetaDataResult()
	{
	}

	public Map<String,FrontendProbeMetaData> getMetaDataMap()
	{
		return metaDataMap;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream stream) throws IOException
	{
		int flags = stream.readInt();
		// Read expects each entry to be preceded by true and the sequence to end with false.
		while (stream.readBoolean())
		{
			FrontendProbeMetaData md = new FrontendProbeMetaData();
			md.readFromStream(new PointerDataInputStream(stream), flags);
			// An entry whose probe name repeats replaces the earlier one.
			metaDataMap.put(md.getProbeName(), md);
		}
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream stream) throws IOException
	{
		// Read passes this first int to every entry's readFromStream, so it must precede the
		// descriptors.
		stream.writeInt(64);
		ErrorReporter.writeProbeDescriptors(TorrenexProbeCallee.getProbeContexts(), stream);
	}

	@Override
	public String toString()
	{
		return "ProbeMetaDataResult{" +
				"metaDataMap=" + metaDataMap +
				'}';
	}
}
