package com.torrenex.agent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializer;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.configfile.GroupFiles;
import com.torrenex.agent.request.GroupConfigRequest;
import com.torrenex.agent.request.SnapshotRequest;
import com.torrenex.agent.request.TransactionSamplesRequest;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.DataSetResult;
import com.torrenex.agent.result.HeapDumpResult;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.GroupHierarchyWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
	 * Calls a library outside the agent's packages (which are never woven) every 20 ms until the
	 * test ends it; each call takes 50 ms.
	 */
	public static class Worker {
		public static void main(String[] args) throws InterruptedException {
			Gson gson = new GsonBuilder().registerTypeAdapter(Thread.class, (JsonSerializer<Thread>) (thread, type, context) -> {
				LockSupport.parkNanos(50_000_000L);
				return JsonNull.INSTANCE;
			}).create();
			for (int i = 0; i < 1000; i++) {
				gson.toJson(Thread.currentThread());
				Thread.sleep(20);
			}
		}
	}

	/**
	 * A program started with the agent, whose jar names TorrenexAgent as Premain-Class and puts the
	 * agent classes, ASM and Guava on the boot class path, connects to the server's port and is filed under
	 * its group and name; the VM's telemetry (memory, threads) arrives on request, and the result of an
	 * async request (a heap dump) comes later to the request's callback.
	 */
	@Test
	void programStartedWithTheAgentShowsUpInTheServer(@TempDir Path dir) throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		Process process = startWithAgent(dir, pool.getPort(), Program.class);
		try {
			AgentConnection connection = opened.poll(60, TimeUnit.SECONDS);
			assertNotNull(connection);
			assertEquals("tests/vm-1", connection.getConnectionInfo().getAgentId());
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

	/**
	 * A program started with the agent applies the settings exported for its group (an MBean
	 * telemetry, in the VM's telemetry), then gets its group's configuration through the link: the
	 * POJO transaction definition is woven into the loaded class, whose calls are then recorded as
	 * transactions of the next data set. Its policy samples nothing, until samples of the
	 * transaction are asked for (Record samples).
	 */
	@Test
	void groupConfigSentToTheAgentTakesEffect(@TempDir Path dir) throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		MBeanTelemetryConfig threads = new MBeanTelemetryConfig();
		threads.setName("Threads");
		threads.getLines().add(new MBeanLineConfig("java.lang:type=Threading", "ThreadCount", "count"));
		GroupConfig exported = GroupConfig.createDefault();
		exported.getTelemetrySettings().getMbeanTelemetries().add(threads);
		GroupFiles.write(new GroupFiles(exported.getRecordingOptions(), exported.getTransactionSettings(), exported.getSamplingOptions(),
				exported.getTelemetrySettings()), GroupFiles.getConfigFile(dir.toFile(), "", false), new GroupFiles.OutputHandler() {
					public void info(String message) {
					}

					public void error(Throwable e) {
						throw new AssertionError(e);
					}
				});
		Process process = startWithAgent(dir, pool.getPort(), Worker.class);
		try {
			AgentConnection connection = opened.poll(60, TimeUnit.SECONDS);
			TelemetrySnapshot telemetry = (TelemetrySnapshot) connection.getSession(SessionId.TELEMETRY);
			assertTrue(telemetry.getProbes().stream().anyMatch(data -> data.getName().startsWith("Threads") && data.getValue() > 0));
			PojoTransactionDef def = new PojoTransactionDef();
			def.initDefault();
			def.setClassName(Gson.class.getName());
			def.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
			def.getPolicy().setSamplingThreshold(SamplingThreshold.NONE);
			def.getPolicy().setSampleFrequency(0);
			GroupConfig group = GroupConfig.createDefault();
			group.getTransactionSettings().getTransactionDefs().add(def);
			connection.getSessionData(SessionId.GROUP_CONFIG, new GroupConfigRequest(new GroupHierarchyWrapper(List.of(group)).getAgentGroupConfig(), false));
			BlockingQueue<SessionId> pushed = new LinkedBlockingQueue<>();
			connection.setPushHandler((type, id, data, props) -> pushed.add(type));
			String recorded = null;
			for (int i = 0; i < 100 && recorded == null; i++) {
				Thread.sleep(100);
				DataSetResult data = (DataSetResult) connection.getSessionData(SessionId.DATA_SET, new SnapshotRequest(System.nanoTime()));
				recorded = data.getTransactionTree().children().stream().map(t -> ((Transaction) t).getName()).filter(name -> name.contains("Gson")).findFirst().orElse(null);
			}
			assertNotNull(recorded);
			assertNull(pushed.poll(6, TimeUnit.SECONDS));
			connection.getSessionData(SessionId.TRANSACTION_SAMPLES, new TransactionSamplesRequest(recorded, TransactionType.POJO, 2));
			assertSame(SessionId.SAMPLE_DATA, pushed.poll(20, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
			pool.close();
		}
	}

	/**
	 * Starts the program in a VM of its own with the agent (named vm-1 in the group tests) and the
	 * native library's stand-in in lib/ beside the jar, as the agent looks for it.
	 */
	private static Process startWithAgent(Path dir, int port, Class<?> program) throws Exception {
		Files.createSymbolicLink(dir.resolve("lib"), Path.of(System.getProperty("torrenex.agent.libraryDir")));
		File jar = dir.resolve("torrenex.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", TorrenexAgent.class.getName());
		manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
		manifest.getMainAttributes().putValue("Boot-Class-Path", location(TorrenexAgent.class) + " " + location(org.objectweb.asm.ClassVisitor.class)
				+ " " + location(org.objectweb.asm.commons.GeneratorAdapter.class) + " " + location(org.objectweb.asm.tree.ClassNode.class)
				+ " " + location(com.google.common.cache.CacheBuilder.class) + " " + location(com.google.common.util.concurrent.internal.InternalFutureFailureAccess.class));
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + jar + "=server=localhost,port=" + port + ",name=vm-1,group=tests,dataDirectory=" + dir + ",home=" + dir,
				"-cp", System.getProperty("java.class.path"), program.getName()).inheritIO().start();
	}

	private static String location(Class<?> clazz) throws Exception {
		String path = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		return Files.isDirectory(Path.of(path)) ? path + "/" : path;
	}
}
