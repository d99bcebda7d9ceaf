package com.torrenex.agent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentConfigTest {

	@AfterEach
	void clear() {
		System.clearProperty("torrenex.testSetting");
	}

	@Test
	void missingSettingsGiveTheDefaults() {
		assertEquals(50000, AgentConfig.getInt("testSetting", 50000));
		assertEquals(5000000L, AgentConfig.getLong("testSetting", 5000000L));
		assertTrue(AgentConfig.getBoolean("testSetting", true));
		assertFalse(AgentConfig.getFlag("testSetting"));
		assertNull(AgentConfig.getProperty("testSetting"));
		assertEquals("<id>", AgentConfig.getProperty("testSetting", "<id>"));
	}

	@Test
	void settingsAreReadFromPrefixedSystemPropertiesAndMalformedNumbersGiveTheDefault() {
		System.setProperty("torrenex.testSetting", " 12 ");
		assertEquals(12, AgentConfig.getInt("testSetting", 1));
		assertEquals(12L, AgentConfig.getLong("testSetting", 1L));
		System.setProperty("torrenex.testSetting", "12x");
		assertEquals(1, AgentConfig.getInt("testSetting", 1));
		System.setProperty("torrenex.testSetting", "true");
		assertTrue(AgentConfig.getFlag("testSetting"));
		assertFalse(AgentConfig.getBoolean("otherSetting", false));
	}
}
