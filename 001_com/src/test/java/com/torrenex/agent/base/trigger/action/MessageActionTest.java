package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessageActionTest {

    @Test
    void printMessageWritesToTheTriggerLog() throws Exception {
        PrintStream old = LogWriter.writer;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LogWriter.writer = new PrintStream(out, true);
        try {
            ConfigNode node = new ConfigNode();
            node.load(new StringReader("<printMessage message=\"limit reached\"/>"));
            new MessageAction(node).apply(true);
        } finally {
            LogWriter.writer = old;
        }
        assertEquals("limit reached" + System.lineSeparator(), out.toString());
    }

    @Test
    void numberedFileNamesSkipExistingFilesAndGetTheExtensionOnce(@TempDir Path dir) throws Exception {
        String base = dir.resolve("snap").toString();
        assertEquals(base + ".jps", FileIo.buildFileName(base + ".jps", ".jps", false));
        Files.createFile(dir.resolve("snap_1.jps"));
        assertEquals(base + "_2.jps", FileIo.buildFileName(base, ".jps", true));
    }
}
