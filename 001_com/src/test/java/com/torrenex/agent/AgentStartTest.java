package com.torrenex.agent;

import com.torrenex.agent.base.annotations.ProfiledType;
import com.torrenex.agent.base.annotations.param.Index;
import com.torrenex.agent.base.annotations.trace.EventType;
import com.torrenex.agent.base.annotations.trace.Instrumentation;
import com.torrenex.agent.base.annotations.trace.Location;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.request.SnapshotRequest;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.DataSetResult;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.result.HeapDumpResult;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializer;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.configfile.GroupFiles;
import com.torrenex.agent.request.GroupConfigRequest;
import com.torrenex.agent.request.TransactionSamplesRequest;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.GroupHierarchyWrapper;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.core.service.TransactionGraphService;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.server.ServerFixture;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.result.ProbeMetaDataResult;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.telemetry.Granularity;
import com.torrenex.telemetry.TelemetryService;
import com.torrenex.util.TimeSlot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.jar.Manifest;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentStartTest {

	/**
	 * A monitored program: once its group's configuration has come from the server (web and POJO
	 * transaction definitions, default probe settings), it serves a page on embedded Jetty
	 * whose servlet runs a statement on H2 (which QueryProbe sees), logs a JUL warning, asks the same server
	 * for data (whose servlet logs a log4j error) over HttpURLConnection and java.net.http and makes an RMI
	 * call; it requests the page once, runs a job of its own under the POJO
	 * transaction definition that does the same statement and request, and stays alive until the test ends it.
	 */
	public static class Program {
		public static void main(String[] args) throws Exception {
			while (!Files.exists(Path.of("configured"))) {
				Thread.sleep(100);
			}
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(Page.class, "/page");
			context.addServlet(Data.class, "/data");
			server.setHandler(context);
			Page.echo = (Echo) UnicastRemoteObject.exportObject((Echo) text -> text, 0);
			server.start();
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			System.setProperty("sample.base", base);
			read(base + "/page");
			new sample.Job().run(() -> {
				try {
					Page.query();
					read(base + "/data?job");
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			Files.writeString(Path.of("base.txt"), base);
			Thread.sleep(60_000);
		}

		static String read(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes());
			}
		}

		static String send(String url) throws IOException {
			try {
				return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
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

	/** Serves an Echo object over RMI and writes its stub to echo.stub for the caller. */
	public static class EchoServer {
		static Echo echo = text -> text;

		public static void main(String[] args) throws Exception {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("echo.tmp"))) {
				out.writeObject(UnicastRemoteObject.exportObject(echo, 0));
			}
			Files.move(Path.of("echo.tmp"), Path.of("echo.stub"));
			Thread.sleep(120_000);
		}
	}

	/** Once configured, calls the Echo object whose stub the server wrote (args[0]) from a job every 300 ms. */
	public static class EchoClient {
		public static void main(String[] args) throws Exception {
			while (!Files.exists(Path.of("configured")) || !Files.exists(Path.of(args[0]))) {
				Thread.sleep(100);
			}
			Echo echo;
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(Path.of(args[0])))) {
				echo = (Echo) in.readObject();
			}
			for (int i = 0; i < 400; i++) {
				new sample.Job().run(() -> {
					try {
						echo.echo("x");
					} catch (RemoteException e) {
						throw new IllegalStateException(e);
					}
				});
				Thread.sleep(300);
			}
		}
	}

	/** A custom probe as users write them: a payload named after each query H2 runs. */
	@ProfiledType("Queries")
	public static class QueryProbe {
		@Instrumentation(type = EventType.ENTER, location = @Location(className = "org.h2.jdbc.JdbcStatement", methodName = "executeQuery",
				parameterTypes = {"java.lang.String"}, returnType = "java.sql.ResultSet"))
		public static String query(@Index(0) String sql) {
			return "query " + sql;
		}
	}

	public interface Echo extends Remote {
		String echo(String text) throws RemoteException;
	}

	public static class Page extends HttpServlet {
		static Echo echo;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			query();
			java.util.logging.Logger.getLogger("sample").warning("page warned");
			String base = System.getProperty("sample.base");
			String data = Program.read(base + "/data") + Program.send(base + "/data;client") + echo.echo("!");
			java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			closed.close();
			String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/refused";
			try {
				Program.read(refused);
			} catch (java.net.ConnectException expected) {
			}
			HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(refused + ";async")).build(), HttpResponse.BodyHandlers.ofString())
					.exceptionally(expected -> null).join();
			response.setContentType("text/html");
			response.getWriter().print("<html><head></head><body>" + data + "</body></html>");
		}

		static void query() throws IOException {
			try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:sample")) {
				connection.createStatement().executeQuery("SELECT 1 FROM DUAL WHERE 2 > 1");
			} catch (java.sql.SQLException e) {
				throw new IOException(e);
			}
		}
	}

	public static class Data extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			org.apache.log4j.Logger.getLogger("sample").error("data failed");
			response.getWriter().print("data");
		}
	}

	@TempDir
	static Path dir;
	private static File jar;
	private static ConnectionPool pool;
	private static Process process;
	private static AgentConnection connection;
	private static final List<String> recorded = new ArrayList<>();

	/**
	 * Starts the program with the agent, whose jar names TorrenexAgent as Premain-Class, holds the agent's
	 * classes and puts them, ASM and Guava on the boot class path. A log file named without a folder (in the
	 * working directory) doesn't stop the start. The program's group configuration (a web definition for
	 * every URL, a POJO definition for sample.Job, default probe settings) is then sent over the link, as
	 * the server sends it, before the program goes on.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		jar = dir.resolve("torrenex.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", TorrenexAgent.class.getName());
		manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
		manifest.getMainAttributes().putValue("Boot-Class-Path", jar + " " + location(org.objectweb.asm.ClassVisitor.class)
				+ " " + location(org.objectweb.asm.commons.GeneratorAdapter.class) + " " + location(org.objectweb.asm.tree.ClassNode.class)
				+ " " + location(com.google.common.cache.CacheBuilder.class) + " " + location(com.google.common.util.concurrent.internal.InternalFutureFailureAccess.class));
		// the agent's classes as the build's jar holds them: classes it defines in other loaders are read from it
		Path classes = Path.of(location(TorrenexAgent.class));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest); Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
				if (name.matches("(com/torrenex/(agent|annotation)|com/zendeno|sun/rmi/transport)/.*")) {
					out.putNextEntry(new JarEntry(name));
					out.write(Files.readAllBytes(file));
				}
			}
		}
		process = startWithAgent(dir, pool.getPort(), "vm-1", Program.class);
		connection = opened.poll(60, TimeUnit.SECONDS);
		WebTransactionDef web = new WebTransactionDef();
		web.initDefault();
		web.setUrl("*");
		web.getPolicy().setLoggedWarningAsError(true);
		web.getPolicy().setLoggedErrorAsError(true);
		PojoTransactionDef pojo = new PojoTransactionDef();
		pojo.initDefault();
		pojo.setClassName("sample.Job");
		pojo.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
		GroupConfig group = GroupConfig.createDefault();
		group.getTransactionSettings().getTransactionDefs().addAll(List.of(web, pojo));
		connection.getSessionData(SessionId.GROUP_CONFIG, new GroupConfigRequest(new GroupHierarchyWrapper(List.of(group)).getAgentGroupConfig(), false));
		Files.createFile(dir.resolve("configured"));
	}

	/**
	 * Starts the program with its arguments in a VM of its own with the agent (named as given, in the group tests),
	 * with its home (the agent's exported settings, the native library's stand-in in lib/) as data and working
	 * directory.
	 */
	private static Process startWithAgent(Path home, int port, String name, Class<?> program, String... args) throws Exception {
		Files.createDirectories(home.resolve("lib/linux"));
		Files.copy(Path.of(System.getProperty("torrenex.agent.libraryDir"), "linux/libtorrenex.so"), home.resolve("lib/linux/libtorrenex.so"),
				StandardCopyOption.REPLACE_EXISTING);
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.rmi.server.hostname=127.0.0.1",
				"-javaagent:" + jar + "=server=localhost,port=" + port + ",name=" + name + ",group=tests,logFile=agent.log,dataDirectory=" + home + ",home=" + home,
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("out.txt").toFile()).start();
	}

	@AfterAll
	static void stopProgram() throws IOException {
		process.destroyForcibly();
		pool.close();
	}

	/**
	 * The started program connects to the server's port and is filed under its group and name; the VM's
	 * telemetry (memory, threads) arrives on request, and the result of an async request (a heap dump)
	 * comes later to the request's callback.
	 */
	@Test
	void programStartedWithTheAgentShowsUpInTheServer() throws Exception {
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
	}

	/** The statement the servlet runs is recorded in the page's web transaction. */
	@Test
	void webTransactionHoldsItsStatement() throws Exception {
		assertTrue(recorded("/page > SELECT ? FROM DUAL WHERE ? > ?"), recorded::toString);
	}

	/**
	 * The HttpURLConnection and java.net.http requests the servlet makes are recorded in the page's web transaction;
	 * those that fail (a closed port), through HttpURLConnection and java.net.http's sendAsync, below the page
	 * under "Async payloads".
	 */
	@Test
	void webTransactionHoldsItsHttpClientCall() throws Exception {
		assertTrue(recorded("/page > http://127.0.0.1:*/data") && recorded("/page > http://127.0.0.1:*/data;client"), recorded::toString);
		assertTrue(recorded("Async payloads [*]") && recorded("/page > http://127.0.0.1:*/refused")
				&& recorded("/page > http://127.0.0.1:*/refused;async"), recorded::toString);
	}

	/**
	 * A warning logged through JUL marks the page's web transaction, an error logged through log4j
	 * the data's (their policy counts logged warnings and errors as errors).
	 */
	@Test
	void loggedWarningAndErrorMarkTheirWebTransactions() throws Exception {
		assertTrue(recorded("/page [warning logged]") && recorded("/data [error logged]"), recorded::toString);
	}

	/** The RMI call the servlet makes is recorded as a client call in the page's web transaction. */
	@Test
	void webTransactionHoldsItsRmiCall() throws Exception {
		assertTrue(recorded("/page > Client Call*Echo.echo"), recorded::toString);
	}

	/** The POJO transaction (the job class) holds its statement and its HttpURLConnection call. */
	@Test
	void pojoTransactionHoldsItsStatementAndHttpClientCall() throws Exception {
		assertTrue(recorded("sample.Job > SELECT ? FROM DUAL WHERE ? > ?") && recorded("sample.Job > http://127.0.0.1:*/data"), recorded::toString);
	}

	/** The custom probe (QueryProbe, found on the class path) records its payload in the page's web transaction. */
	@Test
	void webTransactionHoldsItsCustomProbeEvent() throws Exception {
		assertTrue(recorded("/page > query SELECT 1 FROM DUAL WHERE 2 > 1"), recorded::toString);
	}

	/**
	 * A served page gets the tracker script, which the agent serves below the context; the load time the
	 * script reports for the page (its id) comes to the server as end-user data of the page's web transaction,
	 * with the count and time (nanoseconds, as the load time) of the page's requests in the same data set.
	 */
	@Test
	void servedPageGetsTheTrackerScript() throws Exception {
		Path baseFile = dir.resolve("base.txt");
		for (int i = 0; i < 60 && !Files.exists(baseFile); i++) {
			Thread.sleep(500);
		}
		String base = Files.readString(baseFile);
		String page = Program.read(base + "/page");
		Matcher script = Pattern.compile("src=\"(/__torrenex/tracker[^\"]*)\"").matcher(page);
		assertTrue(script.find(), page);
		assertTrue(Program.read(base + script.group(1)).length() > 0);
		Matcher id = Pattern.compile("__torrenex = \\{id: '([^']+)'").matcher(page);
		assertTrue(id.find(), page);
		Program.read(base + "/__torrenex/loadTime?id=" + id.group(1) + "&t=350");
		DataSetResult data = (DataSetResult) connection.getSessionData(SessionId.DATA_SET, new SnapshotRequest(System.nanoTime()));
		EndUserTransaction endUser = (EndUserTransaction) data.getTransactionToEndUserData().get("/page");
		assertEquals(350_000_000L, endUser == null ? 0 : endUser.getDuration());
		long requests = data.getTransactionTree().<Transaction>children().stream().filter(t -> "/page".equals(t.getName())).mapToLong(Transaction::getCount).sum();
		assertTrue(requests > 0 && endUser.getTransactionCount() == requests && endUser.getTransactionDuration() > requests * 1_000_000L, endUser::toString);
	}

	/**
	 * A program started with the agent applies the settings exported for its group (an MBean
	 * telemetry, in the VM's telemetry), then gets its group's configuration through the link: the
	 * POJO transaction definition is woven into the loaded class, whose calls are then recorded as
	 * transactions of the next data set. Its policy samples nothing, until samples of the
	 * transaction are asked for (Record samples).
	 */
	@Test
	void groupConfigSentToTheAgentTakesEffect(@TempDir Path home) throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool groupPool = new ConnectionPool(c -> opened.add(c));
		groupPool.listen(0);
		MBeanTelemetryConfig threads = new MBeanTelemetryConfig();
		threads.setName("Threads");
		threads.getLines().add(new MBeanLineConfig("java.lang:type=Threading", "ThreadCount", "count"));
		GroupConfig exported = GroupConfig.createDefault();
		exported.getTelemetrySettings().getMbeanTelemetries().add(threads);
		GroupFiles.write(new GroupFiles(exported.getRecordingOptions(), exported.getTransactionSettings(), exported.getSamplingOptions(),
				exported.getTelemetrySettings()), GroupFiles.getConfigFile(home.toFile(), "", false), new GroupFiles.OutputHandler() {
					public void info(String message) {
					}

					public void error(Throwable e) {
						throw new AssertionError(e);
					}
				});
		Process worker = startWithAgent(home, groupPool.getPort(), "vm-1", Worker.class);
		try {
			AgentConnection agent = opened.poll(60, TimeUnit.SECONDS);
			TelemetrySnapshot telemetry = (TelemetrySnapshot) agent.getSession(SessionId.TELEMETRY);
			assertTrue(telemetry.getProbes().stream().anyMatch(data -> data.getName().startsWith("Threads") && data.getValue() > 0));
			PojoTransactionDef def = new PojoTransactionDef();
			def.initDefault();
			def.setClassName(Gson.class.getName());
			def.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
			def.getPolicy().setSamplingThreshold(SamplingThreshold.NONE);
			def.getPolicy().setSampleFrequency(0);
			GroupConfig group = GroupConfig.createDefault();
			group.getTransactionSettings().getTransactionDefs().add(def);
			agent.getSessionData(SessionId.GROUP_CONFIG, new GroupConfigRequest(new GroupHierarchyWrapper(List.of(group)).getAgentGroupConfig(), false));
			BlockingQueue<SessionId> pushed = new LinkedBlockingQueue<>();
			agent.setPushHandler((type, id, data, props) -> pushed.add(type));
			String gson = null;
			for (int i = 0; i < 100 && gson == null; i++) {
				Thread.sleep(100);
				DataSetResult data = (DataSetResult) agent.getSessionData(SessionId.DATA_SET, new SnapshotRequest(System.nanoTime()));
				gson = data.getTransactionTree().children().stream().map(t -> ((Transaction) t).getName()).filter(name -> name.contains("Gson")).findFirst().orElse(null);
			}
			assertNotNull(gson);
			assertNull(pushed.poll(6, TimeUnit.SECONDS));
			agent.getSessionData(SessionId.TRANSACTION_SAMPLES, new TransactionSamplesRequest(gson, TransactionType.POJO, 2));
			assertSame(SessionId.SAMPLE_DATA, pushed.poll(20, TimeUnit.SECONDS));
		} finally {
			worker.destroyForcibly();
			groupPool.close();
		}
	}

	/**
	 * The program's telemetry, asked for as the server asks a connected VM (the agent's probe meta data
	 * in its session, as AgentContext.open keeps them), gives the server telemetry types named as the
	 * agent names them: the heap, and the columns of the HTTP client probe that its requests used, which
	 * name the lines of the probe's telemetry. The heap view's newest point is the VM's used heap.
	 */
	@Test
	void telemetryTypesCarryTheAgentsNames(@TempDir Path home) throws Exception {
		try (ServerFixture server = new ServerFixture(home)) {
			AgentContext vms = server.get(AgentContext.class);
			VM vm = vms.getOrCreateVm(new VmIdentifier("tests/vm-1", VmType.NAMED), 0L, "localhost");
			com.torrenex.data.vmdata.Connection link = new com.torrenex.data.vmdata.Connection(vm, vm.getId());
			link.setLicensed(true);
			AgentSession session = new AgentSession(new String[0], vm, vms.getCaches().resolveVmEntry(new String[] {"tests"}, link, false, System.nanoTime(), "", 0),
					connection, ((ProbeMetaDataResult) connection.getSession(SessionId.PROBE_META_DATA)).getMetaDataMap(), link);
			TelemetryService telemetry = server.get(TelemetryService.class);
			TimeSlot now = new TimeSlot();
			telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);
			String http = TorrenexProbe.HTTP_CLIENT.getTelemetryMainId();
			SampleRate types = vms.getTelemetryTypes();
			for (int i = 0; i < 60 && types.findTelemetryType(SampleRate.combineKey(http, "rh")) == null; i++) {
				vms.requestTelemetry(session);
				Thread.sleep(500);
			}
			assertEquals("Heap", types.findTelemetryType(SampleRate.combineKey(Telemetry.HEAP.getMainId(), "used")).getName());
			TelemetryType errors = types.findTelemetryType(SampleRate.combineKey(http, "rh"));
			assertEquals("HTTP errors", errors.getName());
			assertEquals(TelemetryUnit.PER_SECOND, errors.getUnit());
			// the step closes (in the same slot, so nothing is stored): the VM's cache has the values its telemetry view shows
			telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);
			List<String> lines = new ArrayList<>();
			for (TelemetryNode.Data line : types.getTelemetryData(vm, http, TelemetryInterval.TEN_MINUTES, System.currentTimeMillis(), false).getRootNode().getData()) {
				lines.add(line.getDescription());
			}
			assertTrue(lines.contains("HTTP errors"), lines::toString);
			for (TelemetryNode.Data line : types.getTelemetryData(vm, Telemetry.HEAP.getMainId(), TelemetryInterval.TEN_MINUTES, System.currentTimeMillis(), false).getRootNode().getData()) {
				if (line.getSubId().equals("used")) {
					assertTrue(line.getData()[line.getData().length - 1] > 0, Arrays.toString(line.getData()));
				}
			}
		}
	}

	/**
	 * Two programs with the agent: vm2 serves an Echo object over RMI, vm1 calls it from a job; their group's
	 * configuration holds a POJO definition for the job and an RMI definition for Echo. The server's own
	 * classes, below the licence check, store their transactions: vm2's RMI transaction lies below the remote
	 * call that the call site of vm1's job names, and the transaction graph has the edge from vm1 to vm2.
	 */
	@Test
	void rmiCallBetweenTwoMonitoredVmsIsLinked(@TempDir Path home) throws Exception {
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		ConnectionPool vmPool = new ConnectionPool(c -> opened.add(c));
		vmPool.listen(0);
		for (String vm : List.of("vm1", "vm2")) {
			// the agent reads its RMI streams from torrenex.jar in its home
			Files.copy(jar.toPath(), Files.createDirectories(home.resolve(vm)).resolve("torrenex.jar"));
		}
		Process callee = startWithAgent(home.resolve("vm2"), vmPool.getPort(), "vm2", EchoServer.class);
		Process caller = startWithAgent(home.resolve("vm1"), vmPool.getPort(), "vm1", EchoClient.class, "../vm2/echo.stub");
		try (ServerFixture server = new ServerFixture(home)) {
			AgentContext vms = server.get(AgentContext.class);
			PojoTransactionDef pojo = new PojoTransactionDef();
			pojo.initDefault();
			pojo.setClassName("sample.Job");
			pojo.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
			RmiTransactionDef rmi = new RmiTransactionDef();
			rmi.initDefault();
			rmi.setClassName(Echo.class.getName());
			GroupConfig group = GroupConfig.createDefault();
			group.getTransactionSettings().getTransactionDefs().addAll(List.of(pojo, rmi));
			Map<String, AgentSession> sessions = new HashMap<>();
			for (AgentConnection agent : List.of(opened.poll(60, TimeUnit.SECONDS), opened.poll(60, TimeUnit.SECONDS))) {
				agent.getSessionData(SessionId.GROUP_CONFIG, new GroupConfigRequest(new GroupHierarchyWrapper(List.of(group)).getAgentGroupConfig(), false));
				// a licensed session of the VM, as AgentContext.open makes it
				VM vm = vms.getOrCreateVm(new VmIdentifier(agent.getConnectionInfo().getAgentId(), VmType.NAMED), 0L, "localhost");
				com.torrenex.data.vmdata.Connection link = new com.torrenex.data.vmdata.Connection(vm, vm.getId());
				link.setLicensed(true);
				sessions.put(vm.getName(), new AgentSession(new String[0], vm,
						vms.getCaches().resolveVmEntry(new String[] {"tests"}, link, false, System.nanoTime(), "", 0), agent, null, link));
			}
			Files.createFile(home.resolve("vm1/configured"));
			long flushTime = TransactionDataInterval.MINUTE.getFloorStartTime(System.currentTimeMillis()) - 60_000;
			VM vm1 = sessions.get("vm1").getVm(), vm2 = sessions.get("vm2").getVm();
			LongFunction<TransactionTree> stored = id -> server.get(NameDictionaryProvider.class).loadLatest(id, TransactionDataInterval.MINUTE,
					TransactionDataType.TRANSACTION, flushTime).getTree();
			String normal = TransactionTreePolicyType.NORMAL.getTypeString();
			TransactionTree called = null;
			for (int i = 0; i < 30 && called == null; i++) {
				Thread.sleep(1000);
				vms.requestTransactions(sessions.get("vm1"), flushTime, System.nanoTime());
				vms.requestTransactions(sessions.get("vm2"), flushTime, System.nanoTime());
				TransactionTree job = stored.apply(vm1.getId()).getChild(new TransactionTree("sample.Job", TransactionType.POJO, normal));
				TransactionTree remote = job == null || job.getCallSites() == null ? null : stored.apply(vm2.getId())
						.getChild(new TransactionTree(job.getCallSites().iterator().next().toString(), TransactionType.REMOTE, normal));
				called = remote == null ? null : remote.getChild(new TransactionTree(Echo.class.getName() + ".echo", TransactionType.RMI, normal));
			}
			assertNotNull(called);
			TransactionGraph graph = server.get(TransactionGraphService.class).getTransactionGraph(
					server.get(TransactionQueryService.class).queryTransactionCursor(null, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION));
			String from = new ContainerVertex().initVM(vm1.getId()).id, to = new ContainerVertex().initVM(vm2.getId()).id;
			assertTrue(graph.getContainerEdges().stream().anyMatch(edge -> edge.startNode.equals(from) && edge.endNode.equals(to)), graph::toString);
		} finally {
			callee.destroyForcibly();
			caller.destroyForcibly();
			vmPool.close();
		}
	}

	/**
	 * Whether the agent recorded an event (transaction name &gt; payload, or transaction name [its policy
	 * type: normal, or the error that marked it], * for any text), asking for the
	 * VM's transactions for up to 30 seconds; what came is kept for the other checks.
	 */
	private static synchronized boolean recorded(String event) throws Exception {
		Pattern pattern = Pattern.compile(Pattern.quote(event).replace("*", "\\E.*\\Q"));
		for (int i = 0; i < 60; i++) {
			if (recorded.stream().anyMatch(e -> pattern.matcher(e).matches())) {
				return true;
			}
			collect(((DataSetResult) connection.getSessionData(SessionId.DATA_SET, new SnapshotRequest(System.nanoTime()))).getTransactionTree());
			Thread.sleep(500);
		}
		return false;
	}

	private static void collect(Transaction transaction) {
		if (transaction.getName() != null) {
			recorded.add(transaction.getName() + " [" + transaction.getPolicyTypeString() + "]");
		}
		for (Payload payload : transaction.getPayloads()) {
			recorded.add(transaction.getName() + " > " + payload.getDescription());
		}
		for (Transaction child : transaction.<Transaction>children()) {
			collect(child);
		}
	}

	private static String location(Class<?> clazz) throws Exception {
		String path = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		return Files.isDirectory(Path.of(path)) ? path + "/" : path;
	}
}
