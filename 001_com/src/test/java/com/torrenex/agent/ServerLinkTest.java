package com.torrenex.agent;

import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.request.JfrRequest;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.result.JfrRecordingResult;
import com.torrenex.agent.result.SampleBatch;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerLinkTest {

	/** Writing a sample batch starts the agent's sampler, which calls the native library: its stand-in (stubs/) is loaded. */
	@BeforeAll
	static void loadNativeLibrary() {
		PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
		System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
	}

	/**
	 * The agent connects to a listening server, which files it under its agent id; a ping gets no
	 * answer, so the next request is still read in step; the pushes the agent sends meanwhile reach
	 * the server's push handler in order, not held up by a pending async result, which follows
	 * once done; when the server closes, the link ends without a result having ended it.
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

			// pushes are handled in order: a slow handler is not overtaken by the next push
			BlockingQueue<Object> pushed = new LinkedBlockingQueue<>();
			connection.setPushHandler((type, id, data, props) -> {
				if (type == SessionId.SAMPLE_DATA) {
					LockSupport.parkNanos(300_000_000L);
				}
				pushed.add(type);
			});
			// an async request's result waits for the recorder (held here) but holds up no push
			CountDownLatch recorder = new CountDownLatch(1);
			JvmtiRecorder.submit(() -> recorder.await(30, TimeUnit.SECONDS));
			BlockingQueue<BaseResult> recorded = new LinkedBlockingQueue<>();
			connection.readData(SessionId.JFR_RECORDING, new JfrRequest("r", 1, "no-such-profile", ""), new AgentConnection.ResponseCallback<BaseResult>() {
				@Override
				public void onResponse(BaseResult data) {
					recorded.add(data);
				}
			});
			connection.ping(5, TimeUnit.SECONDS);
			ErrorLog.getInstance().send(SessionId.SAMPLE_DATA, null, new SampleBatch(), null, 0L);
			ErrorLog.getInstance().send(SessionId.CONNECTION_INFO, null, new ConnectionInfo(ProtocolContext.Role.SECONDARY, "pushed"), null, 0L);
			assertEquals("group/vm-1", ((ConnectionInfo) connection.getSession(SessionId.CONNECTION_INFO)).getAgentId());
			assertSame(SessionId.SAMPLE_DATA, pushed.poll(10, TimeUnit.SECONDS));
			assertSame(SessionId.CONNECTION_INFO, pushed.poll(10, TimeUnit.SECONDS));
			recorder.countDown();
			assertTrue(((JfrRecordingResult) recorded.poll(10, TimeUnit.SECONDS)).getErrorMessage().contains("no-such-profile"));

			connection.close();
			assertFalse(served.get(10, TimeUnit.SECONDS));
		} finally {
			pool.close();
		}
	}
}
