package com.torrenex.agent.result;

import com.torrenex.agent.ServerLink;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.mbean.AttributeRequest;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanDataRequest;
import com.torrenex.agent.mbean.MBeanNamesResult;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.ResetRequest;
import com.torrenex.agent.request.ClassNamesRequest;
import com.torrenex.agent.request.ClassParameter;
import com.torrenex.agent.request.FileSendRequest;
import com.torrenex.agent.request.TransferParameter;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The requests the server's UI sends through AgentConnection, answered by the agent's ServerLink
 * on loopback.
 */
class AgentRequestsTest {

	public interface LimitMBean {
		int getLimit();

		void setLimit(int limit);
	}

	public static class Limit implements LimitMBean {
		volatile int limit;

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	private static ConnectionPool pool;
	private static AgentConnection connection;
	private static Thread link;

	@TempDir
	static Path dataDir;

	@BeforeAll
	static void connect() throws Exception {
		System.setProperty("torrenex.dataDirectory", dataDir.toString());
		BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
		pool = new ConnectionPool(c -> opened.add(c));
		pool.listen(0);
		link = new ServerLink("localhost", pool.getPort(), "requests").start();
		connection = opened.poll(10, TimeUnit.SECONDS);
	}

	@AfterAll
	static void close() throws Exception {
		// the link ends instead of connecting again
		link.interrupt();
		connection.close();
		pool.close();
		System.clearProperty("torrenex.dataDirectory");
	}

	/**
	 * The MBean browser: names, info and values of the platform server's beans, setting an
	 * attribute, and the error of a bean that is not there.
	 */
	@Test
	void mbeanBrowserReadsAndSetsAttributes() throws Exception {
		ManagementFactory.getPlatformMBeanServer();
		MBeanRegistry.registerAllServers();
		ObjectName name = new ObjectName("test:type=Limit");
		Limit bean = new Limit();
		ManagementFactory.getPlatformMBeanServer().registerMBean(bean, name);

		MBeanNamesResult names = (MBeanNamesResult) connection.getSessionData(SessionId.MBEAN_NAMES, new ResetRequest(true));
		assertTrue(names.getNames().contains("java.lang:type=Memory"));
		MBeanResult memory = (MBeanResult) connection.getSessionData(SessionId.MBEAN_DATA,
				new MBeanDataRequest("java.lang:type=Memory", true, true));
		assertEquals("sun.management.MemoryImpl", memory.getBeanInfo().getClassName());
		assertEquals(memory.getBeanInfo().getAttributes().length, memory.getValues().size());

		MBeanAttributeInfo limit = ManagementFactory.getPlatformMBeanServer().getMBeanInfo(name).getAttributes()[0];
		ErrorInfo set = (ErrorInfo) connection.getSessionData(SessionId.MBEAN_ATTRIBUTE, new AttributeRequest(name.toString(), limit, "42"));
		assertNull(set.getMessage());
		assertEquals(42, bean.limit);
		ErrorInfo missing = (ErrorInfo) connection.getSessionData(SessionId.MBEAN_ATTRIBUTE, new AttributeRequest("test:type=None", limit, "1"));
		assertEquals("MBean not found", missing.getMessage());
	}

	@Test
	void heapHistogramListsTheLiveClasses() throws Exception {
		EntriesResult histogram = (EntriesResult) connection.getSession(SessionId.HEAP_HISTO);
		assertTrue(histogram.getEntries().stream().anyMatch(e -> e.getName().equals("java.lang.String") && e.getStart() > 0));
	}

	/**
	 * The class browser lists the loaded classes the agent's instrumentation sees (all of them, or
	 * only the application's: not the JDK's nor the agent's), and the methods of one of them.
	 */
	@Test
	void classBrowserListsClassesAndMethods() throws Exception {
		Class<?>[] loaded = {String.class, Limit.class, Test.class, int[].class};
		InstrumentationManager.getInstance().withInstrumentation((Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> loaded));
		try {
			ClassNamesResult all = (ClassNamesResult) connection.getSessionData(SessionId.CLASS_NAMES, new ClassNamesRequest(true));
			assertEquals(List.of("java.lang.String", Limit.class.getName(), Test.class.getName()), all.getClassNames());
			ClassNamesResult user = (ClassNamesResult) connection.getSessionData(SessionId.CLASS_NAMES, new ClassNamesRequest(false));
			assertEquals(List.of(Test.class.getName()), user.getClassNames());
			ClassMethodsResult methods = (ClassMethodsResult) connection.getSessionData(SessionId.CLASS_METHODS, new ClassParameter(Limit.class.getName()));
			assertTrue(methods.getMethods().stream().anyMatch(m -> m.getMethodName().equals("setLimit") && m.getDescriptor().equals("(I)V")));
			assertEquals(Integer.valueOf(1), ((ClassIdsResult) connection.getSession(SessionId.CLASS_IDS)).getClassIds().get("java.lang"));
		} finally {
			InstrumentationManager.getInstance().withInstrumentation(null);
		}
	}

	@Test
	void fileSentByTheServerLandsInTheTransferDirectory(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("settings.xml"), "<settings/>");
		connection.getSessionData(SessionId.FILE_SEND, new FileSendRequest(7, file.toFile()));
		// the file send has no answer; the next request's answer comes once it is stored
		SystemInfo system = (SystemInfo) connection.getSessionData(SessionId.SYSTEM_INFO, new TransferParameter("transfer"));
		assertEquals(System.getProperty("os.name"), system.getOsName());
		assertTrue(system.isTempDirectoryExists());
		assertEquals("<settings/>", Files.readString(new File(dataDir.toFile(), "transfer/settings.xml").toPath()));
	}
}
