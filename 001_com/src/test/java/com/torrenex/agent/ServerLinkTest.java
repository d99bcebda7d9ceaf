package com.torrenex.agent;

import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class ServerLinkTest {

	/**
	 * The agent connects to a listening server, which files it under its agent id; a ping gets no
	 * answer, so the next request is still read in step; when the server closes, the link ends
	 * without a result having ended it.
	 */
	@Test
	void agentShowsUpInTheServerUntilTheServerCloses() throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		try {
			ServerLink link = new ServerLink("localhost", pool.getPort(), "group/vm-1");
			CompletableFuture<Boolean> served = CompletableFuture.supplyAsync(() -> {
				try {
					return link.serve();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			AgentConnection connection = opened.poll(10, TimeUnit.SECONDS);
			assertEquals("group/vm-1", connection.getConnectionInfo().getAgentId());
			assertSame(connection, pool.getConnection("group/vm-1"));

			connection.ping(5, TimeUnit.SECONDS);
			assertEquals("group/vm-1", ((ConnectionInfo) connection.getSession(SessionId.CONNECTION_INFO)).getAgentId());

			connection.close();
			assertFalse(served.get(10, TimeUnit.SECONDS));
		} finally {
			pool.close();
		}
	}
}
