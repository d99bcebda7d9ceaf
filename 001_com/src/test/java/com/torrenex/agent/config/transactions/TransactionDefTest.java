package com.torrenex.agent.config.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment;

import org.junit.jupiter.api.Test;

class TransactionDefTest {

	/** An RMI definition selects classes by comma-separated wildcards and names calls class.method. */
	@Test
	void classWildcardsSelectClassesAndNamingAddsTheMethod() {
		RmiTransactionDef def = new RmiTransactionDef();
		def.initDefault();
		def.setClassName("com.acme.*Service, com.acme.Legacy?");

		assertTrue(def.matches("com.acme.OrderService"));
		assertTrue(def.matches("com.acme.Legacy1"));
		assertFalse(def.matches("com.acme.OrderServiceImpl"));
		assertFalse(def.matches("org.acme.OrderService"));

		String name = MethodInterceptionTransactionDef.getTransactionName(def.getNaming().getNamingElements(),
				new MethodInterceptionTransactionEnvironment("com.acme.OrderService", "placeOrder", null, new Object[0]));
		assertEquals("com.acme.OrderService.placeOrder", name);
	}

	/** In a URL filter '?' is the query separator, not a wildcard; a regex filter is used as is. */
	@Test
	void urlFiltersKeepQuestionMarksAndRegexFiltersApplyDirectly() {
		WebTransactionDef def = new WebTransactionDef();
		def.setUrl("/shop/*?id=*");

		assertTrue(def.matches("/shop/cart?id=7"));
		assertFalse(def.matches("/shop/cartXid=7"));

		def.setComparisonType(ComparisonType.REGEX);
		def.setUrl("/shop/(\\w+)");
		assertEquals("cart", def.matchesWithMatcher("/shop/cart").group(1));
		assertNull(def.matchesWithMatcher("/shop/cart/1"));
	}

	/** The first matching specialization wins; a discarding one yields the discard marker. */
	@Test
	void policySpecializationsOverrideOrDiscardByName() {
		PojoTransactionDef def = new PojoTransactionDef();
		PolicySubDef internal = new PolicySubDef(def);
		internal.setFilter("*.Internal*, *Test*");
		internal.setWildcardCommaSeparated(true);
		internal.setDiscard(true);
		PolicySubDef batch = new PolicySubDef(def);
		batch.setFilter("*.batch.*");
		def.getPolicySubDefs().add(internal);
		def.getPolicySubDefs().add(batch);

		assertSame(TransactionDef.DISCARD_POLICY_DEF, def.findPolicyDef("com.acme.InternalJob.run"));
		assertSame(TransactionDef.DISCARD_POLICY_DEF, def.findPolicyDef("com.acme.OrderTest.run"));
		assertSame(batch, def.findPolicyDef("com.acme.batch.Import.run"));
		assertSame(def, def.findPolicyDef("com.acme.OrderService.run"));
	}
}
