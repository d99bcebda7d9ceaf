/*
 * Runs a ZendeNo detach on the sending side during write and sends back the resulting port. The
 * receiving side reads the port and gets the host name from the context. Both directions mark the
 * context finished.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.request.DetachRequest;
import com.torrenex.agent.profiler.ZendeNoAgent;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class DetachForZendeNoResult extends BaseResult {

	private int port;

	private String hostName;

	public DetachForZendeNoResult() {
		this.port = 0;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		DetachRequest detachRequest = (DetachRequest) context.get("parameter");
		// Reflection failures are printed and leave port at 0, and that value is still written, so
		// the reader always gets an int.
		try {
			this.port = ZendeNoAgent.getInstance().detach(detachRequest);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		out.writeInt(port);
		context.setFinished(true);
	}

	public int getPort() {
		return port;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		port = in.readInt();
		// The host name comes from the context under hostName, not from the stream.
		hostName = (String) context.get("hostName");
		context.setFinished(true);
	}

	@Override
	public String toString() {
		return "DetachForZendeNoResult{" +
				"port=" + port +
				'}';
	}
}
