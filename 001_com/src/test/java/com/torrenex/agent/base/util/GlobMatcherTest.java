package com.torrenex.agent.base.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobMatcherTest {

	private static final GlobMatcher.GlobOptions CASE_SENSITIVE = new GlobMatcher.GlobOptions(true, false);
	private static final GlobMatcher.GlobOptions IGNORE_CASE = new GlobMatcher.GlobOptions(false, false);
	private static final GlobMatcher.GlobOptions PATHS = new GlobMatcher.GlobOptions(true, true);

	@Test
	void wildcardsMatchRunsAndSingleCharacters() {
		assertTrue(GlobMatcher.matches("com.foo.*", "com.foo.Bar", CASE_SENSITIVE));
		assertTrue(GlobMatcher.matches("*Service*Impl", "OrderServiceBeanImpl", CASE_SENSITIVE));
		assertTrue(GlobMatcher.matches("a?c", "abc", CASE_SENSITIVE));
		assertTrue(GlobMatcher.matches("*", "", CASE_SENSITIVE));
		assertFalse(GlobMatcher.matches("a?c", "ac", CASE_SENSITIVE));
		assertFalse(GlobMatcher.matches("com.foo.*", "com.fo.Bar", CASE_SENSITIVE));
		assertFalse(GlobMatcher.matches("*Impl", "ImplX", CASE_SENSITIVE));
	}

	@Test
	void caseAndPathSeparatorOptions() {
		assertFalse(GlobMatcher.matches("select*", "SELECT x", CASE_SENSITIVE));
		assertTrue(GlobMatcher.matches("select*", "SELECT x", IGNORE_CASE));
		assertTrue(GlobMatcher.matches("/api/*", "/api/a/b", CASE_SENSITIVE));
		assertFalse(GlobMatcher.matches("/api/*", "/api/a/b", PATHS));
		assertTrue(GlobMatcher.matches("/api/*/b", "/api/a/b", PATHS));
	}
}
