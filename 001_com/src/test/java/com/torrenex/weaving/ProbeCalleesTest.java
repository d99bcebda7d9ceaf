package com.torrenex.weaving;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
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
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls through the callee classes the transformer's configuration defines for the built-in
 * probes (logging and HTTP client only), as woven code calls them.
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
}
