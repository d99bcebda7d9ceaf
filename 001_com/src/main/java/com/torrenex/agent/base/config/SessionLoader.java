package com.torrenex.agent.base.config;

import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.complexity.ComplexityRecorder;
import com.torrenex.agent.base.intercept.ScriptProbes;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.PayloadCodec;
import com.torrenex.agent.base.util.ScriptClassLoader;
import com.torrenex.agent.base.util.ScriptHandle;
import static com.torrenex.agent.base.config.ConfigKeys.findChildElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Loads a session from the agent config, unpacks the compiled script classes stored in it and
 * starts triggers, script probes, split and complexity methods. Class bytes are kept by fully
 * qualified name, each name being the package prefix plus the stored name.
 */
public class SessionLoader {

    public static final boolean debugCompiledClasses = Boolean.getBoolean("zendeno.debugCompiledClasses");
    private static final boolean debugTransformations = Boolean.getBoolean("zendeno.debugTransformations");

    public interface ClassTransformer {
        byte[] transform(String inputClassName, String outputClassName, byte[] classBytes);
    }

    private static final String packagePrefix = "com.torrenex.agent.base.";
    public static ScriptClassLoader classLoader = new ScriptClassLoader();
    public static Map<String, byte[]> classBytes = new HashMap<String, byte[]>();

    public static boolean initialized = false;

    private static ConfigNode currentSession;

    private static int transformationCount;

    /**
     * Returns null when the config, its sessions element or the requested session cannot be read,
     * and in that case starts nothing. The order is fixed: scripts are unpacked before any trigger
     * or probe that may instantiate them is started.
     */
    public static ConfigNode applySession(int sessionId, String configPath, int[] split_method_ids, int[] complexityIds, String baseProberDirectory, boolean initialized) throws IOException {
        ConfigNode session;
        ConfigNode triggers;
        ConfigNode scriptProbes;
        ConfigNode splitIds;
        ConfigNode complexityIdElement;
        try {
            session = readSessionConfig(sessionId, configPath, baseProberDirectory);


            unpackCompiledScripts(session);
            triggers = findChildElement(session, ConfigKeys.TRIGGERS);
            scriptProbes = findChildElement(session, ConfigKeys.SCRIPT_PROBES);
            splitIds = findChildElement(session, ConfigKeys.SPLIT_METHODS);
            complexityIdElement = findChildElement(session, ConfigKeys.COMPLEXITY_METHODS);
        } catch (IOException e) {
            System.err.println("ZendeNo> Warning: " + e.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }

        /**
         * Start the triggers
         */
        TriggerRegistry.start(triggers, initialized);

        /**
         * start the script probes
         */
        if (scriptProbes != null)
            ScriptProbes.create(scriptProbes.getChildren());

        /**
         * start the split methods
         */
        ScriptSplitHooks.configureSplits(splitIds, split_method_ids);

        /**
         * start the complexity methods
         */
        ComplexityRecorder.configure(complexityIdElement, complexityIds);

        // Set last, so the flag is only raised once every part of the session has been started
        // without throwing.
        ErrorReporter.getSession().sessionStarted = true;
        
        return session;
    }

    /**
     * Replaces classBytes only when every step succeeds and yields a non-empty payload; on any
     * failure the previous map stays. Every failure is swallowed and only reported when
     * debugCompiledClasses is set, except unexpected throwables, which are always printed.
     */
    private static void unpackCompiledScripts(ConfigNode session) {
        try {
            if (session == null) {
                if (debugCompiledClasses)
                    System.err.println("ZendeNo> session element not found");
            } else {
                ConfigNode compiledScripts = findChildElement(session, ConfigKeys.COMPILED_SCRIPTS);
                if (compiledScripts == null) {
                    if (debugCompiledClasses)
                        System.err.println("ZendeNo> No compiledScripts element");
                } else {
                    String content = compiledScripts.getText();
                    if (content == null || content.length() == 0) {
                        if (debugCompiledClasses)
                            System.err.println("ZendeNo> compiledScripts element empty");
                    } else {
                        byte[] decodedContent = PayloadCodec.decode(content);
                        if (decodedContent == null) {
                            if (debugCompiledClasses)
                                System.err.println("ZendeNo> compiledScripts element could not be decoded");
                        } else {
                            // The payload is gzip data inside the encoded text; it is fully
                            // inflated into memory before parsing so the parser can read lengths
                            // and bodies in sequence.
                            InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(decodedContent));
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            AgentFlags.copy(inputStream, new DataOutputStream(outputStream));
                            inputStream.close();
                            outputStream.close();
                            if (outputStream.size() <= 0) {
                                if (debugCompiledClasses)
                                    System.err.println("ZendeNo> decompressed compiledScripts element empty");
                            } else {
                                classBytes = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(outputStream.toByteArray())));
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println("ZendeNo> Cannot unpack compiled scripts.");
            t.printStackTrace();
        }
        // Runs on every path, including failures, so the loader never serves classes defined from
        // an older map.
        classLoader.reset();
    }

    /**
     * An unreadable config file falls back to the default root built from the prober directory
     * instead of failing. A session child without an id attribute would throw from
     * getAttribute(...).equals, since the comparison is made on the attribute value.
     */
    private static ConfigNode readSessionConfig(int sessionId, String configPath, String baseProberDirectory) throws IOException {
        ConfigNode root = new ConfigNode();
        if (configPath == null) {
            root.initRoot(baseProberDirectory);
        } else {
            try {
                Reader reader = new BufferedReader(new FileReader(configPath));
                root.load(reader);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                root.initRoot(baseProberDirectory);
            }
        }

        ConfigNode sessions = findChildElement(root, ConfigKeys.SESSIONS);
        if (sessions == null)
            throw new IOException("Could not find sessions element");
        Vector children = sessions.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ConfigNode session = (ConfigNode) children.get(i);
            if (session.getAttribute("id").equals(String.valueOf(sessionId))) {
                return session;
            }
        }

        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * Transforms at most once per output name: if the output class already exists, the transformer
     * is not called. A null result from the transformer leaves the map unchanged and is not
     * counted.
     */
    public static synchronized void transformClass(String input, String output, ClassTransformer classTransformer) {
        String outputClassName = qualifyClassName(output);
        if (!classBytes.containsKey(outputClassName)) {
            String inputClassName = qualifyClassName(input);
            byte[] inputBytes = classBytes.get(inputClassName);
            if (inputBytes == null) {
                ProbeLogger.log("did not find class file " + inputClassName + " for transformation.");
            } else {
                byte[] transformedBytes = classTransformer.transform(inputClassName, outputClassName, inputBytes);
                if (transformedBytes != null) {
                    classBytes.put(outputClassName, transformedBytes);
                    transformationCount++;
                }
            }
        }
        // Exposes the running count as a system property so it can be inspected from outside; it
        // is updated even when this call transformed nothing.
        if (debugTransformations) {
            System.setProperty("zendeno.transformations", String.valueOf(transformationCount));
        }
    }

    public static synchronized void addClassBytes(String className, byte[] bytes) {
        classBytes.put(qualifyClassName(className), bytes);
    }

    /**
     * Both names are qualified here, so callers pass the short name, for example "Foo" becomes
     * "com.torrenex.agent.base.Foo".
     */
    public static synchronized ScriptHandle instantiateClass(String className, ClassLoader parentClassLoader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class clazz = classLoader.loadClass(qualifyClassName(className), classBytes, parentClassLoader);
        return (ScriptHandle) clazz.newInstance();
    }

    @NotNull public static String qualifyClassName(String className) {
        return packagePrefix + className;
    }

    /**
     * Format: an int count, then count pairs of (UTF name, int length), then the class bodies in
     * the same order. A name "A.class" is stored under the key "com.torrenex.agent.base.A". A
     * negative count or length throws, and a short stream fails in readFully.
     */
    private static Map<String, byte[]> readCompiledScripts(DataInputStream dataInputStream) throws IOException {
        Map<String, byte[]> sClassBytes = new HashMap<String, byte[]>();
        int classCnt = dataInputStream.readInt();
        if (debugCompiledClasses)
            System.err.println("ZendeNo> found " + classCnt + " compiled scripts");
        String[] classNames = new String[classCnt];
        int[] lengths = new int[classCnt];
        for (int classIdx = 0; classIdx < classCnt; classIdx++) {
            classNames[classIdx] = stripClassSuffix(dataInputStream.readUTF());
            lengths[classIdx] = dataInputStream.readInt();
        }
        for (int classIdx = 0; classIdx < classCnt; classIdx++) {
            if (debugCompiledClasses)
                System.err.println("ZendeNo> reading script " + classNames[classIdx] + " with length " + lengths[classIdx]);
            byte[] bytes = new byte[lengths[classIdx]];
            dataInputStream.readFully(bytes);
            sClassBytes.put(qualifyClassName(classNames[classIdx]), bytes);
        }
        return sClassBytes;
    }

    /**
     * Strip away the .class suffix if there is one.
     */
    public static String stripClassSuffix(String className) {
        // 6 is the length of ".class".
        if (className.endsWith(".class"))
            className = className.substring(0, className.length() - 6);
        return className;
    }

    /**
     * Write a file list to the supplied stream.
     *
     * @param out   The output stream.
     * @param count The number of files.
     * @param files The file array.
     * @throws IOException On error.
     */
    private static void writeFileList(DataOutputStream out, int count, File[] files) throws IOException {
        out.writeInt(count);
        for (File file : files) {
            if (file.isFile()) {
                out.writeUTF(file.getName());
                out.writeInt((int) file.length());
            }
        }
        for (File file : files) {
            if (file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                AgentFlags.copy(in, out);
                in.close();
            }
        }
    }

    /**
     * Write a file list with the regular files of the supplied array, but only if there is at least one.
     *
     * @param out   The output stream.
     * @param files The files to write.
     * @return True if files were found and written, else false.
     * @throws IOException On error.
     */
    public static boolean writeFilesIfAny(DataOutputStream out, File[] files) throws IOException {
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
            if (count > 0) {
                writeFileList(out, count, files);
            }
        }
        return count > 0;
    }

    /**
     * Read file entries and write them to the supplied directory.
     *
     * @param in  The input stream.
     * @param dir The target directory.
     * @throws IOException On error.
     */
    public static void readFileEntries(DataInput in, File dir) throws IOException {
        int count = in.readInt();
        String[] names = new String[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            lengths[i] = in.readInt();
        }
        if (count > 0) {
            // The directory is only created when there is at least one entry.
            dir.mkdirs();
        }
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[lengths[i]];
            in.readFully(bytes);
            // Each name is checked to resolve inside dir; an entry that points elsewhere aborts
            // the read with an IOException, leaving earlier entries already written.
            FileOutputStream out = new FileOutputStream(resolveEntryFile(dir, names[i]));
            try {
                out.write(bytes);
            } finally {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The trailing separator keeps a sibling such as "/a/dirX" from passing as inside "/a/dir".
     */
    private static File resolveEntryFile(File dir, String name) throws IOException {
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File target = new File(dir, name);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file entry name: " + name);
        }
        return target;
    }

    public static void reset() {
        /**
         * Clear state if the session has already been initialized.
         */
        if (SessionLoader.initialized) {
            ScriptProbes.DEFAULT_CHAIN.clear();
            TriggerRegistry.tracker.clear();
        }
    }

    /**
     * A second load tears down probes and triggers and replaces the class loader before applying
     * the new session. Exceptions are printed rather than thrown, and the result is the previous
     * session if applySession throws.
     */
    public static synchronized ConfigNode loadSession(int sessionId, byte[] configPathBytes, String baseProberDirectory, int[] split_method_ids, int[] complexityMethodIds) {
        if (SessionLoader.initialized) {
            ProbeRegistry.reset();
            TriggerRegistry.stop();
            classLoader = new ScriptClassLoader();
        }

        // Captured before the flag is set, so the first load sees false and later loads see true.
        boolean resetTriggers = SessionLoader.initialized;
        SessionLoader.initialized = true;
        try {
            String configPath = configPathBytes == null ? null : AgentFlags.bytesToString(configPathBytes);
            currentSession = applySession(sessionId, configPath, split_method_ids, complexityMethodIds, baseProberDirectory, resetTriggers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentSession;
    }

    /**
     * Null or empty input does nothing, so the loader is not reset without a reason; otherwise
     * entries with the same name overwrite existing classes.
     */
    public static synchronized void addCompiledScripts(Map<String, byte[]> compiledScripts) {
        if (compiledScripts == null || compiledScripts.isEmpty()) return;
        classBytes.putAll(compiledScripts);
        classLoader.reset();
    }
}
