package com.torrenex.agent.base.util;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentFlagsTest {

	@Test
	void javaVersionIsTheFeatureNumberOfOldAndNewSpellings() {
		assertEquals(8, AgentFlags.parseJavaVersion("1.8"));
		assertEquals(17, AgentFlags.parseJavaVersion("17"));
		assertEquals(21, AgentFlags.parseJavaVersion("21-ea"));
		assertEquals(0, AgentFlags.parseJavaVersion(null));
	}

	@Test
	void nativePathsAreZeroTerminatedUtf8AndDecodeBack() {
		File file = new File("/tmp/snäp.jps");
		byte[] path = AgentFlags.toPath(file, true);
		assertEquals(0, path[path.length - 1]);
		assertEquals(file.getAbsolutePath(), AgentFlags.bytesToString(path));
		assertArrayEquals(AgentFlags.toPath(file, false), file.getAbsolutePath().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Test
	void utfSafeTextFitsWriteUtf() {
		String longText = "\u00e9".repeat(40000);
		assertEquals(32767, AgentFlags.makeUtfSafe(longText).length());
		assertEquals("short", AgentFlags.makeUtfSafe("short"));
	}
}
