/*
 * Command-line tool that turns an exported server configuration into per-group agent config files.
 * export parses the input into ConfigData entries and arranges them into a ConfigGroup tree by
 * their slash-separated paths. It then visits each group that holds an entry, first removing that
 * group's old files and then writing its inherited settings through GroupFiles. Messages and stack
 * traces from GroupFiles go to standard output.
 */
package com.torrenex.agent.tools.config;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import com.torrenex.agent.configfile.GroupFiles;

public class ConfigExporter {

    /**
     * Command line: the exported server configuration (a serverInit or recordingConfig file) and the
     * agent directory whose config directory receives one file per group.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ConfigExporter <configuration file> <agent directory>");
            System.exit(1);
        }
        new ConfigExporter().export(new File(args[0]), new File(args[1]));
    }

    public void export(File inputFile, final File outputDir) throws ParserConfigurationException, TransformerException, SAXException, IOException {
        ConfigFileParser parser = new ConfigFileParser();
        List<ConfigData> configs = parser.parse(inputFile);
        ConfigGroup root = new ConfigGroup(null);
        for (ConfigData config : configs) {
            // An empty path becomes zero segments, so that entry becomes the root's own config;
            // "a/b" becomes ["a","b"] and ends two levels down.
            root.add(config, config.getPath().equals("") ? new String[0] : config.getPath().split("/"), 0);
        }
        // accept visits a node before its children, so the root's writeConfigFile runs before any
        // descendant writes into the same directory.
        root.accept(new ConfigGroup.GroupVisitor() {
            @Override
            public void visit(ConfigGroup group) {
                // Old files are removed first, so the GroupFiles.write call that follows is not
                // undone by this group's own cleanup.
                group.writeConfigFile(outputDir);
                // The group getters resolve inheritance, so each written file carries the nearest
                // used settings from the group or its ancestors.
                GroupFiles.write(
                    new GroupFiles(group.getRecordingOptions(), group.getTransactionSettings(), group.getSamplingOptions(), group.getTelemetrySettings()),
                    group.getDataDir(outputDir), new GroupFiles.OutputHandler() {
                        @Override
                        public void info(String message) {
                            System.out.println(message);
                        }
                        @Override
                        public void error(Throwable e) {
                            e.printStackTrace(System.out);
                        }
                    }
                );
            }
        });
    }
}
