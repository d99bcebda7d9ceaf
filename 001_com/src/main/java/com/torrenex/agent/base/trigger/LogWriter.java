package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Where trigger actions and scripts write their messages: stderr unless the triggers element sets
 * logTarget to stdout, or to file with the file in logFile.
 */
public class LogWriter {
    public static PrintStream writer = System.err;

    static void configure(ConfigNode triggers) throws IOException {
        String target = triggers.getAttribute("logTarget", "stderr");
        PrintStream previous = writer;
        if (target.equals("file")) {
            writer = new PrintStream(new FileOutputStream(triggers.getAttribute("logFile", ""), true), true);
        } else {
            writer = target.equals("stdout") ? System.out : System.err;
        }
        if (previous != writer && previous != System.out && previous != System.err) {
            previous.close();
        }
    }
}
