package com.torrenex.weaving;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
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
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calls through the callee classes the transformer's configuration defines for the built-in
 * probes (logging and HTTP client only), as woven code calls them, inside a transaction.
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

	private static MetricsContext start(PojoTransactionDef def) {
		def.initPolicyHandler();
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		context.startNamedTransaction("probe call", TransactionType.POJO, true, def, def, null, 0);
		return context;
	}

	/**
	 * A log4j Category (its shape only: a static forcedLog with an empty body) woven by the transformer:
	 * logging at ERROR reaches the logging probe through its callee and marks the transaction.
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
		MetricsContext context = start(def);
		category.getMethod("forcedLog", String.class, Priority.class, Object.class, Throwable.class).invoke(null, "x", Level.ERROR, "failed", null);
		assertTrue(context.stopTransaction(null));
	}

	/**
	 * ExecutorService.submit in patched client code passes its Callable through the HTTP client
	 * probe's callee, with the descriptor ClientPatches weaves. Without the native agent no
	 * frame is captured, so the Callable comes back as it was.
	 */
	@Test
	void patchedSubmitReachesTheHttpProbe() throws Exception {
		MetricsContext context = start(new PojoTransactionDef());
		Callable<String> task = () -> "done";
		Class<?> callee = Class.forName("com.torrenex.agent.callee.PM21Callee");
		Object submitted = callee.getMethod("__ejt_i_patch_jaxSubmit", Class.class, Callable.class).invoke(null, ProbeCalleesTest.class, task);
		context.stopTransaction(null);
		assertSame(task, submitted);
	}
}
