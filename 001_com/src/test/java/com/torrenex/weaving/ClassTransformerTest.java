package com.torrenex.weaving;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.config.transactions.AnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.CustomAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.instrument.ClassTransformer;
import com.torrenex.agent.instrument.definition.annotation.AnnotationDefinition;
import com.torrenex.agent.instrument.definition.annotation.AnnotationEntry;
import com.torrenex.agent.instrument.definition.pojo.PojoDefinition;
import com.torrenex.agent.instrument.definition.pojo.PojoEntry;
import com.torrenex.annotation.ClassNaming;
import com.torrenex.annotation.NamingExempt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Weaves classes through ClassTransformer into a class loader of its own and calls them. The
 * woven classes live outside the agent's packages, which are never woven.
 */
class ClassTransformerTest {

	@Retention(RetentionPolicy.RUNTIME)
	public @interface Service {
	}

	public static class Shop {
		public int buy(int count) {
			return count * 2;
		}
	}

	@Service
	public static class Billing {
		public String bill(String customer) {
			return "billed " + customer;
		}
	}

	public static class Audit {
		public int plain() {
			return 1;
		}

		@Service
		public int check() {
			return 2;
		}
	}

	@ClassNaming(group = "billing")
	public static class Ledger {
		public int post(int amount) {
			return amount + 1;
		}

		@NamingExempt
		public int balance() {
			return 0;
		}
	}

	public static class Other {
		public int other() {
			return 1;
		}
	}

	/**
	 * Defines the nested classes of this test from their woven bytes; keeps what transform returned.
	 */
	static class WeavingLoader extends ClassLoader {
		private final ClassTransformer transformer;
		final Map<String, byte[]> transformed = new HashMap<>();

		WeavingLoader(ClassTransformer transformer) {
			super(ClassTransformerTest.class.getClassLoader());
			this.transformer = transformer;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith(ClassTransformerTest.class.getName() + "$") || name.endsWith("$Service")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					byte[] bytes = bytesOf(name);
					byte[] woven = transformer.transform(null, this, name.replace('.', '/'), null, bytes);
					transformed.put(name, woven);
					byte[] defined = woven != null ? woven : bytes;
					c = defineClass(name, defined, 0, defined.length);
				}
				return c;
			}
		}

		byte[] bytesOf(String name) throws ClassNotFoundException {
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
				return in.readAllBytes();
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/** Woven calls associate the thread with the native library: its stand-in (stubs/) is loaded as the agent loads it. */
	@BeforeAll
	static void loadNativeLibrary() {
		PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
		System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
	}

	private static boolean recorded(String transactionName) {
		return !CallTreeRegistry.getInstance().findTransactions(info -> info.getName().contains(transactionName)).isEmpty();
	}

	/**
	 * A transformer with a POJO transaction definition for all methods of Shop.
	 */
	private static ClassTransformer shopTransformer() {
		PojoTransactionDef def = new PojoTransactionDef();
		def.initDefault();
		def.setClassName(Shop.class.getName());
		def.setInterceptionTarget(PojoTransactionDef.InterceptionTarget.CLASS);
		PojoDefinition definition = new PojoDefinition(def);
		ClassTransformer transformer = new ClassTransformer();
		transformer.updateDefinitions(Collections.singletonMap(definition, new PojoEntry(definition, def, null)), Collections.emptyMap(), null, null, null);
		return transformer;
	}

	@Test
	void pojoDefinitionRecordsTransaction() throws Exception {
		ClassTransformer transformer = shopTransformer();
		CallTreeRegistry.getInstance().setEnabled(true);

		Class<?> shop = new WeavingLoader(transformer).loadClass(Shop.class.getName());
		assertEquals(6, shop.getMethod("buy", int.class).invoke(shop.getConstructor().newInstance(), 3));
		assertTrue(recorded("Shop"));
	}

	/** A class carrying the definition's annotation is recorded; of a class that does not, only the annotated method. */
	@Test
	void annotatedClassIsPickedUp() throws Exception {
		CustomAnnotatedTransactionDef def = new CustomAnnotatedTransactionDef();
		def.initDefault();
		def.setClassName("*");
		def.setAnnotationClass(Service.class.getName());
		ClassTransformer transformer = annotationTransformer(def);
		CallTreeRegistry.getInstance().setEnabled(true);

		WeavingLoader loader = new WeavingLoader(transformer);
		Class<?> billing = loader.loadClass(Billing.class.getName());
		assertNotNull(loader.transformed.get(Billing.class.getName()));
		assertEquals("billed x", billing.getMethod("bill", String.class).invoke(billing.getConstructor().newInstance(), "x"));
		assertTrue(recorded("Billing"));
		Class<?> audit = loader.loadClass(Audit.class.getName());
		Object instance = audit.getConstructor().newInstance();
		audit.getMethod("plain").invoke(instance);
		assertFalse(recorded("Audit"));
		audit.getMethod("check").invoke(instance);
		assertTrue(recorded("Audit"));
	}

	private static ClassTransformer annotationTransformer(AnnotatedTransactionDef def) {
		Map<AnnotationDefinition, AnnotationEntry> entries = new HashMap<>();
		for (AnnotationDefinition definition : def.getAnnotationDefinitions()) {
			entries.put(definition, new AnnotationEntry(definition, def, null));
		}
		ClassTransformer transformer = new ClassTransformer();
		transformer.updateDefinitions(Collections.emptyMap(), entries, null, null, null);
		return transformer;
	}

	/** A DevOps definition of every group (none checked) takes a class's ClassNaming of group "billing", but not its NamingExempt method. */
	@Test
	void devOpsAnnotatedClassIsRecorded() throws Exception {
		DevOpsAnnotatedTransactionDef def = new DevOpsAnnotatedTransactionDef();
		def.initDefault();
		def.setClassName("*");
		ClassTransformer transformer = annotationTransformer(def);
		CallTreeRegistry.getInstance().setEnabled(true);

		Class<?> ledger = new WeavingLoader(transformer).loadClass(Ledger.class.getName());
		Object instance = ledger.getConstructor().newInstance();
		ledger.getMethod("balance").invoke(instance);
		assertFalse(recorded("Ledger"));
		assertEquals(4, ledger.getMethod("post", int.class).invoke(instance, 3));
		assertTrue(recorded("Ledger"));
	}

	@Test
	void classOutsideEveryDefinitionIsLeftAsItIs() throws Exception {
		ClassTransformer transformer = shopTransformer();

		WeavingLoader loader = new WeavingLoader(transformer);
		Class<?> other = loader.loadClass(Other.class.getName());
		assertNull(loader.transformed.get(Other.class.getName()));
		assertEquals(1, other.getMethod("other").invoke(other.getConstructor().newInstance()));
	}
}
