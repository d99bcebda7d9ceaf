/*
 * Handles the host exchange without any payload bytes: write applies the host name from the
 * request parameter and marks the context complete, and read takes the host name and port from
 * context entries instead of from the stream.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.request.HostParameter;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HostResult extends BaseResult
{
	private String hostName;
	private int hostPort;

	public HostResult()
	{
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream output) throws IOException
	{
		AgentConstants.setHostName(((HostParameter) context.get("parameter")).getHostName());
		context.setComplete(true);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream input) throws IOException
	{
		hostName = (String) context.get("hostName");
		// Unboxing throws NullPointerException if the context has no hostPort entry.
		hostPort = (Integer) context.get("hostPort");
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getHostPort()
	{
		return hostPort;
	}
}
