package com.torrenex.agent.profiler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticCommandsTest {

	@Test
	void runsVmCommandsAndReportsUnknownOnes() throws Exception {
		assertTrue(DiagnosticCommands.isSupported(new String[] {"threadPrint", "gcClassHistogram"}));
		assertFalse(DiagnosticCommands.isSupported(new String[] {"threadPrint", "noSuchCommand"}));
		assertTrue(DiagnosticCommands.execute("threadPrint", new String[] {"-l", null}).contains("\"main\""));
	}
}
