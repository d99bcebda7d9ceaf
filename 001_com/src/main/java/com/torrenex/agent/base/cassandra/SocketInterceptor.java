package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Socket probe (builtin.SocketProbe): one event per outgoing connect and per accepted connection.
 */
public class SocketInterceptor extends NamedEventInterceptor {
	private static final int CONNECT = 0;
	private static final int ACCEPT = 1;
	private static final int ACCESS = 8512;

	public SocketInterceptor() {
		super(-11);
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("java/net/Socket", "connect", "(Ljava/net/SocketAddress;I)V", ACCESS)
						.setTargetMethodName("connect").setEnterParameterIndices(new int[] {0}),
				new InterceptionDefinition("java/net/ServerSocket", "accept", "()Ljava/net/Socket;", ACCESS)
						.setTargetMethodName("accept")
		};
	}

	@Override
	public MetaData getMetaData() {
		ProbeDescriptor md = (ProbeDescriptor) MetaData.create("Sockets").setVisible(true).setRequired(true).setEditable(true);
		md.addIndexedCount("Connections", new int[] {CONNECT, ACCEPT}, "co", true);
		md.setValues(new String[] {"Connect", "Accept"});
		return md;
	}

	public void connectEnter(Class cls, Object socket, Object address) {
		begin("[CONNECT] " + describe(address));
	}

	public void connectExit(Class cls) {
		end(CONNECT);
	}

	public void connectException(Throwable exception, Class cls) {
		discard();
	}

	public void acceptEnter(Class cls, Object serverSocket) {
		begin("[ACCEPT] " + describe(serverSocket));
	}

	public void acceptExit(Class cls) {
		end(ACCEPT);
	}

	public void acceptException(Throwable exception, Class cls) {
		discard();
	}
}
