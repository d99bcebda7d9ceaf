package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.HeapDumper;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.PlatformSelector;
import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.log.Printer;
import com.torrenex.agent.base.util.log.StderrPrinter;

import java.io.File;
import java.io.IOException;

/**
 * hprofHeapdump: writes an HPROF heap dump to the configured file, or to a temporary file when none
 * is set. Holds the heap dump used by the agent itself, and the tracking defaults of
 * startProbeTracking and stopProbeTracking.
 */
public class HeapDumpAction extends Action {
    private String file;
    private boolean number;
    private boolean live;

    public HeapDumpAction(ConfigNode node) {
        file = node.getAttribute("file", "");
        number = node.getBoolean("number", false);
        live = node.getBoolean("fullGc", true);
    }

    @Override
    public void apply(boolean enter) {
        try {
            String path = file.length() == 0 ? File.createTempFile("jdm", getFileSuffix(true), PlatformInfo.getTmpDir()).getAbsolutePath()
                    : FileIo.buildFileName(file, getFileSuffix(true), number);
            dumpHeap(StderrPrinter.INSTANCE, path, live, true, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dumps the heap to path, as HPROF through the platform's diagnostic bean or else through the
     * native agent; live keeps reachable objects only. With announce, the written path is printed.
     * Returns the path, or null if no dump was written.
     */
    public static String dumpHeap(Printer printer, String path, boolean live, boolean announce, boolean hprof) {
        // the diagnostic bean refuses to overwrite a file
        new File(path).delete();
        try {
            if (hprof && PlatformSelector.getPlatform().supportsHprofDump()) {
                PlatformSelector.getPlatform().dumpHprof(path, live);
            } else if (!HeapDumper.dumpHeap(path, live)) {
                printer.println("Heap dumps are not supported on this JVM");
                return null;
            }
        } catch (Throwable t) {
            printer.println("Could not write the heap dump " + path + ": " + t);
            return null;
        }
        if (announce) {
            printer.println("Heap dump written to " + path);
        }
        return path;
    }

    public static String getFileSuffix(boolean hprof) {
        return hprof ? ".hprof" : ".bin";
    }

    /**
     * All methods of the class.
     */
    public static String[] defaultTypes() {
        return new String[0];
    }

    public static ControlSource defaultFilter() {
        return ControlSource.CONTROL_OBJECT_FROM_ID;
    }

    public static MetricType defaultOptions() {
        return MetricType.TIMES;
    }
}
