package com.torrenex.agent.configfile;

import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The settings of one group as a file of the agent's <code>config</code> directory: the recording
 * options, transaction settings, sampling options and telemetry settings, bean-encoded as XML in
 * that order.
 */
public class GroupFiles {
    public static final String CONFIG_DIR = "config";
    public static final String SUFFIX = ".cfg";

    /**
     * Receives the progress and the failures of {@link #write}.
     */
    public interface OutputHandler {
        void info(String message);

        void error(Throwable e);
    }

    private final RecordingOptions recordingOptions;
    private final TransactionSettings transactionSettings;
    private final SamplingOptions samplingOptions;
    private final TelemetrySettings telemetrySettings;

    public GroupFiles(RecordingOptions recordingOptions, TransactionSettings transactionSettings, SamplingOptions samplingOptions,
        TelemetrySettings telemetrySettings) {
        this.recordingOptions = recordingOptions;
        this.transactionSettings = transactionSettings;
        this.samplingOptions = samplingOptions;
        this.telemetrySettings = telemetrySettings;
    }

    /**
     * The file name without suffix. The path is URL-encoded, so '~' only stands at the end: no base
     * name is a prefix of another, except that a pool's base name extends the group's of the same
     * path.
     */
    public static String getBaseName(String path, boolean pool) {
        try {
            return "group~" + URLEncoder.encode(path, "UTF-8") + (pool ? "~pool" : "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File getConfigFile(File baseDir, String path, boolean pool) {
        return new File(new File(baseDir, CONFIG_DIR), getBaseName(path, pool) + SUFFIX);
    }

    /**
     * The settings the agent of a VM in the group starts with: those in the group's file (or, the
     * group being a JVM pool, the pool's), else in the nearest enclosing group's; null if there is
     * none or it can't be read.
     */
    public static AgentGroupConfig read(File baseDir, String path) {
        for (String group = path; ; group = group.substring(0, Math.max(group.lastIndexOf('/'), 0))) {
            File file = getConfigFile(baseDir, group, false);
            if (!file.isFile() && group.equals(path)) {
                // only the last path segment can denote a pool
                file = getConfigFile(baseDir, group, true);
            }
            if (file.isFile()) {
                try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null, GroupFiles.class.getClassLoader())) {
                    return new AgentGroupConfig((RecordingOptions) decoder.readObject(), (TransactionSettings) decoder.readObject(),
                            (SamplingOptions) decoder.readObject(), (TelemetrySettings) decoder.readObject());
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
            if (group.isEmpty()) {
                return null;
            }
        }
    }

    public static void write(GroupFiles groupFiles, File file, OutputHandler handler) {
        file.getParentFile().mkdirs();
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.setExceptionListener(handler::error);
            encoder.writeObject(groupFiles.recordingOptions);
            encoder.writeObject(groupFiles.transactionSettings);
            encoder.writeObject(groupFiles.samplingOptions);
            encoder.writeObject(groupFiles.telemetrySettings);
        } catch (IOException e) {
            handler.error(e);
            return;
        }
        handler.info("wrote " + file);
    }
}
