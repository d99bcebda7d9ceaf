package com.torrenex.agent.base.trigger.xml;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigNodeTest {

    @Test
    void readsAConfigFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.xml");
        Files.writeString(file, "<config>\n <sessions>\n  <session id=\"3\" perThreadEventCap=\"100\" annotatePayloads=\"TRUE\">\n"
                + "   <triggers><cpuThreshold threshold=\"80\" minimumTimeUnit=\"s\"/></triggers>\n"
                + "   <compiledScripts>\n    H4sI\n   </compiledScripts>\n  </session>\n </sessions>\n</config>\n");
        ConfigNode root = new ConfigNode();
        try (Reader reader = new FileReader(file.toFile())) {
            root.load(reader);
        }
        assertEquals("config", root.getName());
        ConfigNode session = root.getChildren().get(0).getChildren().get(0);
        assertEquals("3", session.getAttribute("id"));
        assertEquals(100, session.getInt("perThreadEventCap", 8192));
        assertEquals(8192, session.getInt("payloadCap", 8192));
        assertTrue(session.getBoolean("annotatePayloads", false));
        assertNull(session.getAttribute("groupId"));
        assertEquals("s", session.getChildren().get(0).getChildren().get(0).getAttribute("minimumTimeUnit", "ms"));
        assertEquals("cpuThreshold", session.getChildren().get(0).getChildren().get(0).getName());
        assertEquals("H4sI", session.getChildren().get(1).getText());
    }

    @Test
    void reportsTheLineOfMalformedXmlAndStartsEmptyWithoutAFile() {
        XmlParseException e = assertThrows(XmlParseException.class,
                () -> new ConfigNode().load(new StringReader("<config>\n<sessions>\n</config>")));
        assertEquals(3, e.getLineNumber());

        ConfigNode root = new ConfigNode();
        root.initRoot("/tmp");
        assertEquals("sessions", root.getChildren().get(0).getName());
        assertFalse(root.getChildren().get(0).getChildren().iterator().hasNext());
    }
}
