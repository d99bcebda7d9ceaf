package com.torrenex.weaving;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
import com.torrenex.agent.base.callee.context.impl.httpclient.ApacheRequestWrapper;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.instrument.ClassTransformer;
import com.torrenex.agent.profiler.AgentFeature;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;
import com.torrenex.agent.trace.MetricsContext;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls through the callee classes the transformer's configuration defines for the built-in
 * probes (logging, HTTP client and JDBC only), as woven code calls them.
 */
class ProbeCalleesTest {
	private static final ClassTransformer transformer = new ClassTransformer();

	@BeforeAll
	static void configure() {
		PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
		System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
		Set<String> disabled = new HashSet<String>();
		for (AgentFeature feature : AgentFeature.values()) {
			disabled.add(feature.getLabel());
		}
		// a feature whose label is absent gets its probe
		disabled.remove("logging");
		disabled.remove("http");
		disabled.remove("jdbc");
		transformer.configure(new FeatureSet(disabled));
		CallTreeRegistry.getInstance().setEnabled(true);
	}

	/**
	 * A log4j Category (its shape only: a static forcedLog with an empty body) woven by the
	 * transformer: logging at ERROR reaches the logging probe through its callee and marks the transaction.
	 */
	@Test
	void loggedErrorMarksTheTransaction() throws Exception {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "org/apache/log4j/Category", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "forcedLog", "(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V", null, null);
		mv.visitCode();
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		class Loader extends ClassLoader {
			Loader() {
				super(ProbeCalleesTest.class.getClassLoader());
			}

			Class<?> define(byte[] bytes) {
				return defineClass("org.apache.log4j.Category", bytes, 0, bytes.length);
			}
		}
		Loader loader = new Loader();
		Class<?> category = loader.define(transformer.transform(null, loader, "org/apache/log4j/Category", null, cw.toByteArray()));

		PojoTransactionDef def = new PojoTransactionDef();
		def.initDefault();
		def.getPolicy().setLoggedErrorAsError(true);
		def.initPolicyHandler();
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		context.startNamedTransaction("logging", TransactionType.POJO, true, def, def, null, 0);
		category.getMethod("forcedLog", String.class, Priority.class, Object.class, Throwable.class).invoke(null, "x", Level.ERROR, "failed", null);
		assertTrue(context.stopTransaction(null));
	}

	/**
	 * The H2 driver woven by the transformer into a loader of its own: a statement it executes
	 * reaches the JDBC probe through its callee and is recorded once, its literal masked, and a
	 * prepared statement under the text it was prepared with.
	 */
	@Test
	void wovenJdbcDriverRecordsItsStatements() throws Exception {
		ClassLoader loader = new ClassLoader(ProbeCalleesTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("org.h2.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						String internal = name.replace('.', '/');
						try (InputStream in = getParent().getResourceAsStream(internal + ".class")) {
							byte[] bytes = in.readAllBytes();
							byte[] woven = transformer.transform(null, this, internal, null, bytes);
							bytes = woven != null ? woven : bytes;
							c = defineClass(name, bytes, 0, bytes.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return c;
				}
			}
		};
		Driver driver = (Driver) loader.loadClass("org.h2.Driver").getConstructor().newInstance();
		PojoTransactionDef def = new PojoTransactionDef();
		def.initDefault();
		def.initPolicyHandler();
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		context.startNamedTransaction("jdbc", TransactionType.POJO, true, def, def, null, 0);
		List<String> recorded = new ArrayList<String>();
		try (Connection connection = driver.connect("jdbc:h2:mem:woven", new Properties())) {
			connection.createStatement().execute("CREATE TABLE item(id INT)");
			connection.createStatement().executeQuery("SELECT id FROM item WHERE id = 42");
			PreparedStatement prepared = connection.prepareStatement("SELECT id FROM item WHERE id > ?");
			prepared.setInt(1, 1);
			prepared.executeQuery();
			for (Payload payload : context.getCurrentTree().getPayloads()) {
				recorded.add(payload.getDescription() + " x" + payload.getCount());
			}
		} finally {
			context.stopTransaction(null);
		}
		assertTrue(recorded.contains("SELECT id FROM item WHERE id = ? x1"), recorded.toString());
		assertTrue(recorded.contains("SELECT id FROM item WHERE id > ? x1"), recorded.toString());
	}

	/**
	 * The JDK's HttpURLConnection: the class patch that calls the HTTP probe's urlGetInputStream
	 * exit, which the probe has no method for, is left out, so getInputStream doesn't fail.
	 */
	@Test
	void patchWithoutHandlerIsNotApplied() throws Exception {
		String name = "sun/net/www/protocol/http/HttpURLConnection";
		byte[] woven;
		try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
			woven = transformer.transform(null, null, name, null, in.readAllBytes());
		}
		assertTrue(woven == null || !new String(woven, StandardCharsets.ISO_8859_1).contains("urlGetInputStream"));
	}

	/**
	 * A new OkHttp client passes through the HTTP client probe's callee with the descriptor
	 * OkHttpInstrumentations weaves; the probe takes the URL pending on the thread. With no span
	 * and no tracking update possible, the client comes back as it was.
	 */
	@Test
	void patchedOkHttpClientReachesTheHttpProbe() throws Exception {
		HttpUrlConnectionTracker.currentState().hostName = "example.org";
		Object client = new Object();
		Class<?> callee = Class.forName("com.torrenex.agent.callee.PM21Callee");
		assertSame(client, callee.getMethod("__ejt_i_patch_okInit", Class.class, Object.class).invoke(null, ProbeCalleesTest.class, client));
		assertNull(HttpUrlConnectionTracker.currentState().hostName);
	}

	/**
	 * The Apache HttpClient 5 probe's request wrapper hands a request that is no HttpRequest back
	 * as it was.
	 */
	@Test
	void apacheWrapperKeepsARequestItCannotWrap() {
		Object request = new Object();
		assertSame(request, new ApacheRequestWrapper().wrap(request, "header", "value"));
	}

	/**
	 * A FileChannelImpl (its shape only: a constructor that sets its path and a write that takes
	 * the whole buffer) woven by the transformer: the file probe's constructor and write exits get
	 * the channel as the receiver, the woven class verifies and runs, and once the file probe
	 * records, the write is a payload of the transaction named after the file.
	 */
	@Test
	void wovenChannelPassesItselfToTheFileProbe() throws Exception {
		String name = "sun/nio/ch/FileChannelImpl";
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
		cw.visitField(Opcodes.ACC_PUBLIC, "path", "Ljava/lang/String;", null, null).visitEnd();
		MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitLdcInsn("data/probe.txt");
		mv.visitFieldInsn(Opcodes.PUTFIELD, name, "path", "Ljava/lang/String;");
		mv.visitInsn(Opcodes.RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "write", "(Ljava/nio/ByteBuffer;)I", null, null);
		mv.visitCode();
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/nio/ByteBuffer", "remaining", "()I", false);
		mv.visitInsn(Opcodes.IRETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
		class Loader extends ClassLoader {
			Loader() {
				super(ProbeCalleesTest.class.getClassLoader());
			}

			Class<?> define(byte[] bytes) {
				return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
			}
		}
		Loader loader = new Loader();
		byte[] woven = transformer.transform(null, loader, name, null, cw.toByteArray());
		String text = new String(woven, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("__ejt_i_exit_channelOpen") && text.contains("(ILjava/lang/Class;Ljava/lang/Object;)V"));
		Class<?> channel = loader.define(woven);
		// the file probe switched on as a group config's probe settings switch the probe contexts
		for (ProbeContext probe : TorrenexProbeCallee.getProbeContexts()) {
			if (probe.getHookId() == -10) {
				((ProbeRecorder) probe.getRecorder()).setRecording(true);
				probe.getDataRecorder().setRecording(true, false, false, false, null);
			}
		}
		PojoTransactionDef def = new PojoTransactionDef();
		def.initDefault();
		def.initPolicyHandler();
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		context.startNamedTransaction("files", TransactionType.POJO, true, def, def, null, 0);
		List<String> recorded = new ArrayList<String>();
		try {
			Object open = channel.getConstructor().newInstance();
			assertEquals(5, channel.getMethod("write", ByteBuffer.class).invoke(open, ByteBuffer.wrap("hello".getBytes())));
			for (Payload payload : context.getCurrentTree().getPayloads()) {
				recorded.add(payload.getDescription());
			}
		} finally {
			context.stopTransaction(null);
		}
		assertTrue(recorded.contains("probe.txt"), recorded.toString());
	}
}
