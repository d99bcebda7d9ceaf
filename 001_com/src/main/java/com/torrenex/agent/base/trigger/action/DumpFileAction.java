/*
 * Exports a profiler snapshot to a file whose name FileIo.buildFileName derives from the
 * configured file attribute, the .jps extension and the number flag. apply exports with the flush
 * argument false, while flush, the DeferredAction entry point, exports the same file with it true.
 */
package com.torrenex.agent.base.trigger.action;

import java.io.File;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class DumpFileAction extends Action implements DeferredAction {
    public final static String DEFAULT_FILE = "";

    public final static boolean DEFAULT_NUMBER = false;

    private static final String FILE_EXTENSION = ".jps";

    private String file;

    private boolean number;

    public DumpFileAction(ConfigNode node) {
        file = node.getAttribute("file", DEFAULT_FILE);
        number = node.getBoolean("number", DEFAULT_NUMBER);
    }

    @Override
    public void apply(boolean enter) {
        exportFile(false);
    }
    
    @Override
    public void flush() {
        exportFile(true);
    }

    private void exportFile(boolean flush) {
        String filename = FileIo.buildFileName(file, FILE_EXTENSION, number);
        File f = new File(filename);
        ProfilerController.exportSnapshot(f, flush);
    }
}
