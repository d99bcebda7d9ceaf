/*
 * Tree of configuration groups built from slash-separated paths, one node per path segment. A node
 * holds the ConfigData for its exact path, while nodes created only as intermediate segments hold
 * none. add descends one segment per call, creating children as needed, and accept visits only
 * nodes that hold data, parents before children. The settings getters resolve inheritance: a
 * non-root node uses its own settings only when they are present and marked used and otherwise
 * asks its parent, while the root falls back to a fresh default object, so the getters never
 * return null.
 */
package com.torrenex.agent.tools.config;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;
import com.torrenex.agent.configfile.GroupFiles;
import com.torrenex.agent.util.ClassNames;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigGroup {
    
    /**
     * Null for nodes that exist only as intermediate path segments; getDataDir and writeConfigFile
     * dereference it, so they are only called through accept, which skips such nodes.
     */
    private ConfigData config;
    /**
     * Keyed by segment name plus pool flag, so a pool and a non-pool group with the same name at
     * the same level are separate children.
     */
    private Map<GroupKey, ConfigGroup> children;
    private ConfigGroup parent = null;
    
    public ConfigGroup(ConfigGroup parent) {
        children = new HashMap<GroupKey, ConfigGroup>();
        this.parent = parent;
    }

    /**
     * index is the position of the next segment to consume, starting at 0 on the root. For "a/b"
     * with POOL, the root stores key ("a",false), that child stores ("b",true), and at index 2 the
     * grandchild takes the data; a second entry with the same path and type replaces the first.
     */
    public void add(ConfigData data, String[] paths, int index) {
        if (index == paths.length) {
            config = data;
        } else {
            ConfigGroup child;
            // only the last path segment can denote a pool
            boolean isPool = index < paths.length - 1 ? false : data.getVmType() == VmType.POOL;
            // Because non-final segments always use false, a pool's ancestors are the same nodes
            // as those of non-pool groups sharing the prefix.
            GroupKey id = new GroupKey(paths[index], isPool);
            child = children.get(id);
            if (child == null) {
                child = new ConfigGroup(this);
                children.put(id, child);
            }
            child.add(data, paths, index + 1);
        }    
    }

    /**
     * Only the path and pool flag go to GroupFiles, which decides the file location; config must
     * be non-null.
     */
    public File getDataDir(File baseDir) {
        return GroupFiles.getConfigFile(baseDir, config.getPath(), config.getVmType() == VmType.POOL);
    }

    public void writeConfigFile(File outdir) {
        File configFile = new File(outdir, "config");
        // The root entry (empty path) clears the children of outdir/config, passing an empty set
        // of exceptions; other groups remove only their own files.
        if (config.getPath().equals("")) {
            ClassNames.deleteChildrenExcept(configFile, Collections.<File>emptySet());
        } else {
            // The boolean result of delete is ignored, so a file that does not exist yet is not an
            // error.
            getDataDir(outdir).delete();
            if (config.getVmType() == VmType.POOL) {
                deleteStaleFiles(configFile, GroupFiles.getBaseName(config.getPath(), true));
                deleteStaleFiles(configFile, GroupFiles.getBaseName(config.getPath(), false));
            }
        }
    }

    /**
     * Removes plain files whose name starts with baseName, except baseName + ".cfg" itself: with
     * baseName "x", "x.cfg" stays and "x-2.cfg" goes. listFiles returns null when configDir is not
     * a readable directory, and then nothing is removed.
     */
    private void deleteStaleFiles(File configDir, String baseName) {
        File[] files = configDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(baseName) && !file.getName().equals(baseName + ".cfg")) {
                    file.delete();
                }
            }
        }
    }
    
    public interface GroupVisitor {
        void visit(ConfigGroup group);
    }

    /**
     * Children are visited in HashMap iteration order, so the order of siblings is unspecified.
     */
    public void accept(GroupVisitor groupVisitor) {
        if (config != null) {
            groupVisitor.visit(this);
        }
        for (ConfigGroup child : children.values()) {
            child.accept(groupVisitor);
        }
    }
    
    @Override
    public String toString() {
        return "Group{" +
               "config=" + config +
               ",\nchildren=" + children +
               '}';
    }

    /**
     * Example: the root holds options R0, "a" holds options with isUsed false, and "a/b" has no
     * entry. Resolving on "a/b" climbs to "a", skips its unused options, and returns R0 from the
     * root; a root with no options yields a new RecordingOptions.
     */
    public RecordingOptions getRecordingOptions() {
        if (parent == null) {
            return config != null && config.getRecordingOptions() != null ? config.getRecordingOptions() : new RecordingOptions();
        } else if (config != null && config.getRecordingOptions() != null && config.getRecordingOptions().isUsed()) {
            return config.getRecordingOptions();
        } else {
            return parent.getRecordingOptions();
        }
    }

    /**
     * Uses the same resolution as getRecordingOptions: own settings only when used, else the
     * parent's, with a default object at the root.
     */
    public TransactionSettings getTransactionSettings() {
        if (parent == null) {
            return config != null && config.getTransactionSettings() != null ? config.getTransactionSettings() : new TransactionSettings();
        } else if (config != null && config.getTransactionSettings() != null && config.getTransactionSettings().isUsed()) {
            return config.getTransactionSettings();
        } else {
            return parent.getTransactionSettings();
        }
    }

    public SamplingOptions getSamplingOptions() {
        if (parent == null) {
            return config != null && config.getSamplingOptions() != null ? config.getSamplingOptions() : new SamplingOptions();
        } else if (config != null && config.getSamplingOptions() != null && config.getSamplingOptions().isUsed()) {
            return config.getSamplingOptions();
        } else {
            return parent.getSamplingOptions();
        }
    }

    public TelemetrySettings getTelemetrySettings() {
        if (parent == null) {
            return config != null && config.getTelemetrySettings() != null ? config.getTelemetrySettings() : new TelemetrySettings();
        } else if (config != null && config.getTelemetrySettings() != null && config.getTelemetrySettings().isUsed()) {
            return config.getTelemetrySettings();
        } else {
            return parent.getTelemetrySettings();
        }
    }
    
}
