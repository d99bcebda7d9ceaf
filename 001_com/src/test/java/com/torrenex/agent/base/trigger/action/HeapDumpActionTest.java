package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.xml.ConfigNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeapDumpActionTest {

    @Test
    void hprofHeapdumpWritesNumberedDumps(@TempDir Path dir) throws Exception {
        ConfigNode node = new ConfigNode();
        node.load(new StringReader("<hprofHeapdump file=\"" + dir.resolve("heap") + "\" number=\"true\"/>"));
        HeapDumpAction action = new HeapDumpAction(node);
        action.apply(true);
        action.apply(true);
        assertTrue(Files.size(dir.resolve("heap_1.hprof")) > 0);
        assertTrue(Files.size(dir.resolve("heap_2.hprof")) > 0);
    }

    @Test
    void aDumpThatCannotBeWrittenIsReportedAndGivesNoPath(@TempDir Path dir) {
        List<String> lines = new ArrayList<String>();
        assertNull(HeapDumpAction.dumpHeap(lines::add, dir.resolve("missing/heap.hprof").toString(), true, true, true));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("Could not write the heap dump"));
    }
}
