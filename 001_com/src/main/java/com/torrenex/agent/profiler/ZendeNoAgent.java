/*
 * Searches fixed places for a native library and, on detach, stops this agent's own recording
 * subsystems and loads that library as an agent on a port. init stores the two base directories
 * and the options, then tries a directory from a property. After that it scans the agent directory
 * and the search directory for prefixed subdirectories, newest version first. The first library
 * found is kept; buildOptions scans again only while none has been found. detach returns the port
 * used, or 0 when there is no library or the load fails.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.request.DetachRequest;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.telemetry.TelemetryCollector;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Locates a profiler native library under directories whose names start with "zendeno" and loads
 * it as a JVMTI agent on detach; all state-changing methods are synchronized on the single
 * instance.
 */
public class ZendeNoAgent {
    /**
     * Also marks where version parsing of a directory name begins.
     */
    private static final String PREFIX = "zendeno";

    private static ZendeNoAgent INSTANCE = new ZendeNoAgent();

    /**
     * Taken from the zendenoOptions property with ';' turned into ','; empty by default.
     */
    private String options = "";

    /**
     * Once set, findInstallation does nothing, so the first library found wins.
     */
    private File library;
    private File searchDir;
    private File agentDir;
    /**
     * Relative path inside an installation for the m64=true variant; fallbackLibraryName holds the
     * m64=false variant, which is tried second.
     */
    private String libraryName;
    private String fallbackLibraryName;
    /**
     * Set without the instance lock and read inside synchronized detach, hence volatile.
     */
    private static volatile PortListener listener;

    public static void setListener(PortListener listener) {
        ZendeNoAgent.listener = listener;
    }

    public static ZendeNoAgent getInstance() {
        return INSTANCE;
    }

    /**
     * The library names must be set before tryDirectory runs. The property directory is tried
     * first and taken without any version check; if it has no library, the scans follow.
     */
    public synchronized void init(File searchDir, File agentDir) {
        this.searchDir = searchDir;
        this.agentDir = agentDir;
        options = AgentConfig.getProperty("zendenoOptions", options).replace(';', ',');
        libraryName = getLibraryPath(true);
        fallbackLibraryName = getLibraryPath(false);
        String dir = AgentConfig.getProperty("zendeno");
        if (dir != null) {
            tryDirectory(dir);
        }
        findInstallation(agentDir);
        findInstallation(searchDir);
    }

    @NotNull
    private String getLibraryPath(boolean m64) {
        // Yields bin, then the platform directory name, then the platform's native library file
        // name, joined with the file separator.
        return "bin" + File.separator + PlatformInfo.getPlatformDirName(m64) + File.separator + PlatformInfo.toNativeLibraryName("jprofilerti");
    }

    /**
     * Scans again so a library installed after init can still be found. Needs init to have run,
     * since both directories are dereferenced. Canonical paths fall back to absolute ones if
     * resolving fails.
     */
    public synchronized ZendeNoStatus buildOptions() {
        findInstallation(agentDir);
        findInstallation(searchDir);
        try {
            return new ZendeNoStatus(library != null, searchDir.getCanonicalPath(), agentDir.getCanonicalPath());
        }
        catch (IOException e) {
            return new ZendeNoStatus(library != null, searchDir.getAbsolutePath(), agentDir.getAbsolutePath());
        }
    }

    /**
     * Installations arrive newest first, so an older one is used only when newer ones lack both
     * library files.
     */
    private void findInstallation(File searchDir2) {
        if (library == null) {
            for (ZendeNoInstallation installation : listInstallations(searchDir2)) {
                if (tryDirectory(installation.directory.getAbsolutePath())) {
                    return;
                }
            }
        }
    }

    private boolean tryDirectory(String dir) {
        File lib = new File(dir, libraryName);
        if (lib.isFile()) {
            library = lib;
            return true;
        }
        lib = new File(dir, fallbackLibraryName);
        if (lib.isFile()) {
            library = lib;
            return true;
        }
        return false;
    }

    /**
     * listFiles returns null for a missing directory or an I/O error; that case gives an empty
     * list. Installations whose major version is 0 are dropped.
     */
    private static List<ZendeNoInstallation> listInstallations(File baseDir) {
        File[] files = baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory() && pathname.getName().startsWith(PREFIX)) {
                    return true;
                }
                return false;
            }
        });
        if (files != null) {
            List<ZendeNoInstallation> result = new ArrayList<ZendeNoInstallation>();
            for (File subdir : files) {
                ZendeNoInstallation installation = new ZendeNoInstallation(subdir);
                if (installation.isValid()) {
                    result.add(installation);
                }
            }
            // compareTo orders newest first.
            Collections.sort(result);
            return result;
        }
        return Collections.emptyList();
    }

    public static interface PortListener {
        void onPortAssigned(int port);
    }

    public synchronized int detach(DetachRequest target) throws MalformedURLException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException {
        // Without a library nothing is shut down and 0 is returned.
        if (library == null) {
            return 0;
        }

        // Probe recording stops first, then each subsystem shuts down in turn; JvmtiRecorder may
        // block up to 60 minutes while queued recordings finish.
        TorrenexProbeCallee.setProbeRecording(false);

        AgentConstants.log("Detaching for ZendeNo");
        AgentConstants.log("Using " + library);
        JvmtiRecorder.shutdownAndWait();
        TelemetryCollector.getInstance().shutdown();
        CallTreeRegistry.getInstance().shutdown();
        InstrumentationManager.getInstance().reset();

        int port = target.getPort();
        if (target.isAutoPort()) {
            // If the resulting port is 0 or negative, no library is loaded but the subsystems
            // above stay shut down, and that value is returned.
            port = ListStreams.findFreePort();
        }
        if (port > 0) {
            // A local copy keeps the instance options unchanged across calls. Options "a=1" and
            // port 5000 give "a=1,port=5000"; empty options give "port=5000".
            String options = this.options;
            if (options.length() > 0) {
                options += ",";
            }
            options += "port=" + port;
            // The connected buffer and its holder class name are set before
            // loadAgentWithLibraryPath, so they are in place when the library starts.
            AgentBootstrap.publishConnectionProperty(false);
            SystemCallee.connectedBuffer = AgentBootstrap.getConnectedBuffer();
            System.setProperty("zendeno.connectedBufferClass", SystemCallee.class.getName());
            // On a failed load, 0 is returned and the listener is not told.
            if (!AgentLoader.loadAgentWithLibraryPath(library.getAbsolutePath(), library.getParentFile(), options)) {
                return 0;
            }
            // Reading the volatile once makes the null check and the call use the same listener.
            PortListener thelistener = listener;
            if (thelistener != null) {
                thelistener.onPortAssigned(port);
            }
        }
        return port;
    }

    /**
     * Version numbers are parsed from the suffix after "zendeno"; only installations whose first
     * number is above zero count as valid.
     */
    private static class ZendeNoInstallation implements Comparable {
        private final File directory;
        /**
         * Holds major, minor and patch; missing parts stay 0.
         */
        private final int[] version = new int[3];

        public ZendeNoInstallation(File directory) {
            this.directory = directory;
            String name = directory.getName();
            // A directory named just "zendeno" gets major version 100000, so it sorts ahead of
            // any numbered one.
            if (name.length() == PREFIX.length()) {
                version[0] = 100000;
            }
            else {
                // Parts past the third are ignored; "zendeno12.1" gives [12, 1, 0].
                String[] cs = name.substring(PREFIX.length()).split("\\.");
                for (int i = 0; (i < cs.length) && (i < version.length); i++) {
                    String s = cs[i];
                    try {
                        version[i] = Integer.parseInt(s);
                    }
                    catch (Throwable t2) {
                        // Only the last component may carry trailing non-digits. Example:
                        // "zendeno11.2.1b" gives [11, 2, 1]. A bad earlier component stays 0.
                        if (i == version.length - 1) {
                            try {
                                for (int j = 0; j < s.length(); j++) {
                                    // Cuts at the first non-digit. If the part starts with a
                                    // non-digit it becomes empty, parseInt throws, and the value
                                    // stays 0.
                                    if (s.charAt(j) < '0' || s.charAt(j) > '9') {
                                        s = s.substring(0, j);
                                        break;
                                    }
                                }
                                version[i] = Integer.parseInt(s);
                            }
                            catch (Throwable t3) {

                            }
                        }
                    }
                }
            }
        }

        public boolean isValid() {
            // "zendeno-beta" parses to major 0 and is rejected, while a bare "zendeno" passes
            // because of its 100000 major version.
            return version[0] > 0;
        }

        @Override
        public String toString() {
            return "ZendeNoInstallation{" + "directory=" + directory + ", version=" + Arrays.toString(version) + '}';
        }

        /**
         * Compare function for sorting installations from the highest version to lowest
         * @param o installation
         * @return negative if this installation is newer
         */
        public int compareInstallations(@NotNull ZendeNoInstallation o) {
            // The other version minus this one gives descending order: this [12,0,0] against
            // [11,5,0] gives -1, so this sorts first.
            int diff = o.version[0] - this.version[0];
            if (diff == 0) {
                diff = o.version[1] - this.version[1];
                if (diff == 0) {
                    diff = o.version[2] - this.version[2];
                }
            }
            return diff;
        }

        /**
         * Comparable is raw, so comparing with any other type throws ClassCastException.
         */
        @Override
        public int compareTo(@NotNull Object o) {
            return compareInstallations((ZendeNoInstallation) o);
        }
    }
}
