package com.torrenex.agent.util;

import com.torrenex.agent.base.util.log.LogCategory2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogFacadeTest {

	@Test
	void messagesUpToTheDefaultLevelReachTheAgentLogWithoutStack(@TempDir File dir) throws Exception {
		File logFile = new File(dir, "agent.log");
		LogWriter.setLogFile(logFile);

		LogFacade.logMessage(LogCategory2.PROBES, 0, false, "UNRECORDED: jdbc");
		LogFacade.logMessage(LogCategory2.PROBES, 1, false, "above the default level 0");

		List<String> lines = Files.readAllLines(logFile.toPath());
		assertEquals(List.of("[Probes] UNRECORDED: jdbc"), lines);
	}
}
