package com.torrenex.agent;

import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.HeapDumpResult;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentStartTest {

	/**
	 * Keeps a monitored VM alive until the test ends it.
	 */
	public static class Program {
		public static void main(String[] args) throws InterruptedException {
			Thread.sleep(60_000);
		}
	}

	/**
	 * A program started with the agent, whose jar names TorrenexAgent as Premain-Class and puts the
	 * agent classes, ASM and Guava on the boot class path, connects to the server's port and is filed under
	 * its group and name; the VM's telemetry (memory, threads) arrives on request, and the result of an
	 * async request (a heap dump) comes later to the request's callback. A log file named without a folder
	 * is written in the working directory.
	 */
	@Test
	void programStartedWithTheAgentShowsUpInTheServer(@TempDir Path dir) throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		File jar = dir.resolve("torrenex.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", TorrenexAgent.class.getName());
		manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
		manifest.getMainAttributes().putValue("Boot-Class-Path", location(TorrenexAgent.class) + " " + location(org.objectweb.asm.ClassVisitor.class)
				+ " " + location(org.objectweb.asm.commons.GeneratorAdapter.class) + " " + location(org.objectweb.asm.tree.ClassNode.class)
				+ " " + location(com.google.common.cache.CacheBuilder.class) + " " + location(com.google.common.util.concurrent.internal.InternalFutureFailureAccess.class));
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + jar + "=server=localhost,port=" + pool.getPort() + ",name=vm-1,group=tests,logFile=agent.log,dataDirectory=" + dir,
				"-cp", System.getProperty("java.class.path"), Program.class.getName()).directory(dir.toFile()).inheritIO().start();
		try {
			AgentConnection connection = opened.poll(60, TimeUnit.SECONDS);
			assertNotNull(connection);
			assertEquals("tests/vm-1", connection.getConnectionInfo().getAgentId());
			assertTrue(Files.exists(dir.resolve("agent.log")));
			assertSame(connection, pool.getConnection("tests/vm-1"));
			TelemetrySnapshot telemetry = (TelemetrySnapshot) connection.getSession(SessionId.TELEMETRY);
			assertTrue(telemetry.getThreadCount() > 0 && telemetry.getTotalMemory() > 0);
			CompletableFuture<BaseResult> dump = new CompletableFuture<>();
			connection.readData(SessionId.HEAP_DUMP, null, new AgentConnection.ResponseCallback<BaseResult>() {
				@Override
				public void onResponse(BaseResult data) {
					dump.complete(data);
				}
			});
			assertTrue(dump.get(30, TimeUnit.SECONDS) instanceof HeapDumpResult);
		} finally {
			process.destroyForcibly();
			pool.close();
		}
	}

	private static String location(Class<?> clazz) throws Exception {
		String path = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		return Files.isDirectory(Path.of(path)) ? path + "/" : path;
	}
}
