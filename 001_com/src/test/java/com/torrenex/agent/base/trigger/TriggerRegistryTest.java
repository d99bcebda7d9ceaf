package com.torrenex.agent.base.trigger;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TriggerRegistryTest {
    @TempDir
    Path dir;

    private Path log;

    @AfterEach
    void stop() {
        TriggerRegistry.stop();
    }

    private void start(String triggers) throws Exception {
        log = dir.resolve("triggers.log");
        ConfigNode node = new ConfigNode();
        node.load(new StringReader("<triggers logTarget=\"file\" logFile=\"" + log + "\">" + triggers + "</triggers>"));
        TriggerRegistry.start(node, false);
    }

    private String awaitLog(String expected) throws Exception {
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).equals(expected)); i++) {
            Thread.sleep(20);
        }
        return Files.readString(log);
    }

    @Test
    void timerTriggerFromXmlRunsItsActionsOnItsThread() throws Exception {
        start("<timer offsetTime=\"10\" offsetTimeUnit=\"ms\" type=\"limited\" count=\"1\"><actions>"
                + "<printMessage message=\"tick\"/><unknownAction/></actions></timer>");
        assertEquals("tick" + System.lineSeparator(), awaitLog("tick" + System.lineSeparator()));
    }

    @Test
    void heapThresholdRunsActionsBeforeTheBarrierAboveAndTheRestBackBelow() throws Exception {
        start("<heapThreshold threshold=\"80\" minimumTime=\"0\"><actions><printMessage message=\"above\"/>"
                + "<waitForFinish/><printMessage message=\"below\"/></actions></heapThreshold>");
        ThresholdRegistry.checkThresholds(79, 0);
        ThresholdRegistry.checkThresholds(90, 0);
        assertEquals("above" + System.lineSeparator(), awaitLog("above" + System.lineSeparator()));
        ThresholdRegistry.checkThresholds(90, 0);
        ThresholdRegistry.checkThresholds(50, 0);
        String both = "above" + System.lineSeparator() + "below" + System.lineSeparator();
        assertEquals(both, awaitLog(both));
    }

    @Test
    void outOfMemoryTriggerSetsTheVmHeapDumpFlagAndItsGroupSwitchesItOff() throws Exception {
        HotSpotDiagnosticMXBean vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        String before = vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue();
        try {
            start("<oom><actions><printMessage message=\"oom\"/></actions></oom>");
            assertEquals("true", vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
            TriggerRegistry.setTriggerEnabled(false, "");
            assertEquals("false", vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
            // a trigger with a group is switched by that group only
            TriggerRegistry.stop();
            start("<oom useGroupId=\"true\" groupId=\"g\"><actions><printMessage message=\"oom\"/></actions></oom>");
            TriggerRegistry.setTriggerEnabled(false, "");
            assertEquals("true", vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
            TriggerRegistry.setTriggerEnabled(false, "g");
            assertEquals("false", vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
        } finally {
            vm.setVMOption("HeapDumpOnOutOfMemoryError", before);
        }
    }

    @Test
    void methodInvocationTriggerRunsOnTheOutermostCallAndAfterTheBarrierOnExit() throws Exception {
        start("<methodInvocation><methods><method className=\"a.B\" methodName=\"run\" signature=\"()V\"/></methods>"
                + "<actions><printMessage message=\"enter\"/><waitForFinish/><printMessage message=\"done\"/></actions></methodInvocation>");
        TriggerRegistry.tracker.interceptionEnter(null, null, Object.class, "a/B", "run", "()V", new Object[0]);
        TriggerRegistry.tracker.interceptionEnter(null, null, Object.class, "a/B", "run", "()V", new Object[0]);
        TriggerRegistry.tracker.interceptionEnter(null, null, Object.class, "a/B", "other", "()V", new Object[0]);
        TriggerRegistry.tracker.interceptionExit(null, Object.class, "a/B", "run", "()V", null);
        TriggerRegistry.tracker.interceptionExceptionExit(null, Object.class, "a/B", "run", "()V", new RuntimeException());
        String expected = "enter" + System.lineSeparator() + "done" + System.lineSeparator();
        assertEquals(expected, awaitLog(expected));
    }
}
