/*
 * Scans uploaded archives in the background on a single-thread executor. A run builds a ClassPath
 * of EAR, WAR or plain file entries, then collects the distinct classes and a per-package class
 * count. publishResults installs those results and the ClassPath together under the object's lock.
 * scanArchives starts a new run or cancels the current one, the getters return null while a run is
 * pending, and getMethods reads method signatures from the published ClassPath.
 */
package com.torrenex.web.application.analysis;

import com.welneria.framework.classpath.ClassEntry;
import com.welneria.framework.classpath.ClassPath;
import com.welneria.framework.classpath.EarEntry;
import com.welneria.framework.classpath.FileEntry;
import com.welneria.framework.classpath.WarEntry;
import com.welneria.framework.events.Counter;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.util.ClassNames;
import com.torrenex.web.upload.UploadWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.MethodInfo;

public class UploadAnalyzer {
    /**
     * A single thread means at most one analysis runs at a time, and a new run queues behind a
     * cancelled one until that run notices its interrupt.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Collection<UploadWrapper> uploads = new ArrayList<>();
    /**
     * Holds the most recently submitted run so that the next scanArchives call can cancel it by
     * interrupting the worker.
     */
    private Future<?> analysysFuture;
    /**
     * Empty at first, set to null while a run is pending, and replaced only by publishResults or
     * by an empty scanArchives call.
     */
    private Set<ApplicationInfo> analyzedClasses = Collections.emptySet();
    private Map<String, Counter> packageSummaries = Collections.emptyMap();
    private ClassPath classPath;

    /**
     * Not synchronized; it returns whatever collection was last passed to scanArchives.
     */
    public Collection<UploadWrapper> getArchives() {
        return uploads;
    }

    public synchronized Set<ApplicationInfo> getScannedClasses() {
        return analyzedClasses;
    }

    public synchronized Map<String, Counter> getPackageSummaries() {
        return packageSummaries;
    }

    // Results stay null until the background analysis has finished.
    public synchronized void scanArchives(Collection<UploadWrapper> uploads, Runnable onDone) {
        this.uploads = uploads;
        // With no uploads, the empty results apply at once, any pending run is interrupted, and
        // the current class path is closed.
        if (uploads.size() == 0) {
            this.analyzedClasses = Collections.emptySet();
            this.packageSummaries = Collections.emptyMap();
            if (analysysFuture != null) {
                analysysFuture.cancel(true);
            }
            analysysFuture = null;
            if (classPath != null) {
                classPath.close();
            }
        } else {
            this.analyzedClasses = null;
            this.packageSummaries = null;
            // cancel(true) interrupts the worker. analyzeUploads checks for this once per class
            // and publishResults checks once more, so a cancelled run closes its own ClassPath
            // instead of publishing.
            if (analysysFuture != null && !analysysFuture.isDone()) {
                analysysFuture.cancel(true);
            }
            // onDone runs on the executor thread after analyzeUploads returns, and that includes
            // an early return after an interrupt.
            analysysFuture = executor.submit(() -> {
                analyzeUploads(uploads);
                if (onDone != null) {
                    onDone.run();
                }
            });
        }
    }

    /**
     * Closes the class path, deletes each uploaded file, then resets through scanArchives with an
     * empty list, which also cancels any pending run.
     */
    public void clear() {
        if (classPath != null) {
            classPath.close();
        }
        for (UploadWrapper wrapper : uploads) {
            wrapper.getUploadFile().delete();
        }
        scanArchives(Collections.emptyList(), null);
    }

    /**
     * Returns null when nothing has been published, when the class is not found, or when reading
     * its class file throws. Otherwise it returns one AttributeValue per method, with name and
     * descriptor, in class-file order.
     */
    public Collection<AttributeValue> getMethods(String className) {
        if (classPath == null) {
            return null;
        }

        ClassEntry classEntry = classPath.findClass(className);
        if (classEntry == null) {
            return null;
        }
        try {
            ClassFile file = classEntry.getClassFile();
            List<AttributeValue> methods = new ArrayList<>();
            for (MethodInfo info : file.getMethods()) {
                methods.add(new AttributeValue(className, info.getName(), info.getDescriptor()));
            }
            return methods;
        } catch (Throwable ex) {
            return null;
        }

    }

    private void analyzeUploads(Collection<UploadWrapper> uploads) {
        ClassPath cp = new ClassPath();
        for (UploadWrapper wrapper : uploads) {
            // The entry type depends on the lowercased file name: "App.WAR" becomes a WarEntry,
            // and anything else that is not an .ear, such as "lib.jar", becomes a FileEntry.
            String lowerName = wrapper.getFileName().toLowerCase();
            if (lowerName.endsWith(".ear")) {
                EarEntry ear = new EarEntry();
                ear.setPath(wrapper.getUploadFile().getPath());
                cp.addEntry(ear);
            } else if (lowerName.endsWith(".war")) {
                WarEntry war = new WarEntry();
                war.setPath(wrapper.getUploadFile().getPath());
                cp.addEntry(war);
            } else {
                FileEntry folder = new FileEntry();
                folder.setPath(wrapper.getUploadFile().getPath());
                cp.addEntry(folder);
            }
        }

        HashSet<ApplicationInfo> analyzedClasses = new HashSet<>();
        Map<String, Counter> packageSummaries = new HashMap<>();
        for (ClassEntry entry : cp) {
            // Thread.interrupted clears the flag, so the check in publishResults sees only an
            // interrupt that arrives after this loop.
            if (Thread.interrupted()) {
                cp.close();
                return;
            }
            String name = entry.getClassName();
            ApplicationInfo applicationInfo = new ApplicationInfo(name);
            // The package counter is incremented only when the set did not already hold an equal
            // ApplicationInfo, so the package counts always add up to the set's size.
            if (!analyzedClasses.contains(applicationInfo)) {
                analyzedClasses.add(applicationInfo);
                packageSummaries.computeIfAbsent(ClassNames.packageName(name), pkg -> new Counter()).increment();
            }
        }
        publishResults(analyzedClasses, packageSummaries, cp);
    }

    /**
     * Synchronized so that the synchronized getters see all three fields switch together. The
     * previous ClassPath is closed unless it is the same object being published.
     */
    private synchronized void publishResults(HashSet<ApplicationInfo> analyzedClasses, Map<String, Counter> packageSummaries,
            ClassPath cp) {
        if (Thread.interrupted()) {
            cp.close();
            return;
        }
        if (this.classPath != null && this.classPath != cp) {
            this.classPath.close();
        }
        this.analyzedClasses = analyzedClasses;
        this.packageSummaries = packageSummaries;
        this.classPath = cp;
    }
}
