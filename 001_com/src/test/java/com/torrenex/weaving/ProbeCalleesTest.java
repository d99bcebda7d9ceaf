package com.torrenex.weaving;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.instrument.ClassTransformer;
import com.torrenex.agent.profiler.AgentFeature;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;
import com.torrenex.agent.trace.MetricsContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
		new ClassTransformer().configure(new FeatureSet(disabled));
		CallTreeRegistry.getInstance().setEnabled(true);
	}

	private static MetricsContext start(PojoTransactionDef def) {
		def.initPolicyHandler();
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		context.startNamedTransaction("probe call", TransactionType.POJO, true, def, def, null, 0);
		return context;
	}

	@Test
	void loggedErrorMarksTheTransaction() throws Exception {
		PojoTransactionDef def = new PojoTransactionDef();
		def.initDefault();
		def.getPolicy().setLoggedErrorAsError(true);
		MetricsContext context = start(def);
		Class<?> callee = Class.forName("com.torrenex.agent.callee.N1Callee");
		// log4j's Category.forcedLog passes its Priority
		callee.getMethod("__ejt_i_enter_otherLog", Class.class, Object.class, Object.class).invoke(null, ProbeCalleesTest.class, null, "ERROR");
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
