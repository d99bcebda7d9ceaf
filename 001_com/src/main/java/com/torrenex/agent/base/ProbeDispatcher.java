/*
 * Keeps the live table of probes by numeric ID and routes invoke, return and throw events from
 * instrumented code to each probe's handler. refreshProbes rebuilds that table from a set of
 * active probes and keeps the IDs of probes equal to earlier ones. It publishes the table through
 * a volatile field and passes the active probes, reflective field handles and the static check
 * method a(int, String, String) to native code. registerProbes separately hands class, method and
 * field match maps to native code. Dispatch failures are reported to ErrorReporter, never thrown.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.util.MatchCode;
import com.torrenex.agent.base.util.Utf8KeyMap;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches probe events to their registered handlers: dispatchInvoke, dispatchReturn and
 * dispatchThrow look up the probe by its ID and forward the event to its ProbeHandler.
 *
 * TypeDescriptor holds a type descriptor. ProbeHandler is the interface for objects that respond
 * to those events. Probe is a descriptor that also carries an ID and a handler reference.
 *
 * refreshProbes() passes a new set of probes to the native agent. registerProbes() passes the
 * class, method and field maps to the native agent.
 */
public class ProbeDispatcher {

    /**
     * When false, the three dispatch methods drop every event before looking up the probe.
     */
    private static boolean enabled = true;

    /**
     * Replaced as a whole and not changed after assignment, so dispatch threads read either the
     * old or the new complete table without locking.
     */
    private static volatile HashIdMap<Probe> probes = new HashIdMap<Probe>();

    /**
     * ID for the next probe not seen before; starts at 1 and increments once per new probe.
     */
    private static int nextId = 1;

    public static void setEnabled(boolean enabled) {
        ProbeDispatcher.enabled = enabled;
    }

    public static void registerProbes(Map<String, MatchCode> classCodes, Map<String, MatchCode> methodCodes, Map<String, MatchCode> fieldCodes) {
        try {
            // Empty maps are still wrapped so their sizes and key lengths can be read, but they
            // reach native code as null below.
            Utf8KeyMap<MatchCode> classOptionsMap = new Utf8KeyMap<MatchCode>(classCodes);
            Utf8KeyMap<MatchCode> methodOptionsMap = new Utf8KeyMap<MatchCode>(methodCodes);
            Utf8KeyMap<MatchCode> fieldOptionsMap = new Utf8KeyMap<MatchCode>(fieldCodes);
            // One direct buffer is shared by all three maps and sized to their largest
            // getMaxLength: values 12, 40 and 7 give a capacity of 40.
            ByteBuffer bb = ByteBuffer.allocateDirect(Math.max(Math.max(methodOptionsMap.getMaxLength(), fieldOptionsMap
                    .getMaxLength()), classOptionsMap.getMaxLength()));
            // MatchCode.a(String, String) is passed as a reflective handle; if it cannot be found,
            // the NoSuchMethodException is printed and nothing reaches native code.
            a(MatchCode.class.getMethod("a", String.class, String.class),
                    classOptionsMap.size() > 0 ? classOptionsMap : null, methodOptionsMap.size() > 0 ? methodOptionsMap : null,
                    fieldOptionsMap.size() > 0 ? fieldOptionsMap : null, bb, bb.capacity(), Utf8KeyMap.lookupMethod());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redefines the probe definitions.
     * 
     * @param active a set of probes that will be active henceforth
     */
    public static void refreshProbes(Set<Probe> active) {
        try {
            // Probes in the active set are changed in place, because their ID field is
            // overwritten. Matching uses Probe.equals, which ignores the handler, so a freshly
            // built probe equal to an old one inherits the old ID while carrying its new handler.
            HashIdMap<Probe> newProbes = new HashIdMap<Probe>();
            Map<Probe, Probe> oldProbeMap = snapshotProbes();
            // first put the active probes into the new map, keeping the IDs of known probes
            for (Probe probe : active) {
                Probe oldProbe = oldProbeMap.get(probe);
                if (oldProbe == null) {
                    // With old IDs 1 and 2 and nextId 3, an active set holding a probe equal to ID
                    // 2 plus one unknown probe gives IDs 2 and 3, and nextId becomes 4.
                    probe.e = nextId++;
                } else {
                    probe.e = oldProbe.e;
                }
                newProbes.put(probe.e, probe);
            }
            // Taken before inactive probes are added, so native code receives only the active set.
            Probe[] array = toArray(newProbes);

            // then add the probes that are no longer active to the map, but not to the array
            for (Probe oldProbe : oldProbeMap.keySet()) {
                // Inactive old probes keep their ID in the table, so events still carrying that ID
                // reach the probe's handler instead of being dropped as unknown.
                if (!active.contains(oldProbe)) {
                    newProbes.put(oldProbe.e, oldProbe);
                }
            }
            // finally, replace the old map by the new one
            probes = newProbes;
            // Field handles go in the order descriptor, visible, tracked, synthetic, ID, followed
            // by the check method. A failed reflective lookup is printed after probes has already
            // been replaced.
            a(array, TypeDescriptor.class.getDeclaredField("a"), TypeDescriptor.class.getDeclaredField("b"), TypeDescriptor.class
                    .getDeclaredField("c"), TypeDescriptor.class.getDeclaredField("d"), Probe.class.getDeclaredField("e"), ProbeDispatcher.class,
                    ProbeDispatcher.class.getMethod("a", Integer.TYPE, String.class, String.class));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    // looked up by name in refreshProbes
    public static boolean a(int probeId, String className, String methodSignature) {
        // False for an unknown ID or a probe without a handler; otherwise the handler decides from
        // the probe's descriptor, the class name and the signature.
        Probe p = probes.get(probeId);
        return p != null && p.getHandler() != null && p.getHandler().matches(p.getDescriptor(), className, methodSignature);
    }

    /**
     * Keys and values are the same object, so a lookup by an equal new probe returns the old
     * instance with its ID.
     */
    private static Map<Probe, Probe> snapshotProbes() {
        Map<Probe, Probe> oldProbeMap = new HashMap<Probe, Probe>();
        for (Probe probe : probes.values()) {
            oldProbeMap.put(probe, probe);
        }
        return oldProbeMap;
    }

    private static Probe[] toArray(HashIdMap<Probe> probeMap) {
        Probe[] array = new Probe[probeMap.size()];
        int index = 0;
        for (Probe probe : probeMap.values()) {
            array[index++] = probe;
        }
        return array;
    }

    private static native void a(Probe[] probes, Field signatureField, Field visibleField, Field trackedField, Field syntheticField,
            Field eventIdField, Class<ProbeDispatcher> dispatcherClass, Method checkProbeMethod);

    private static native void a(Method classOptionsMethod, Utf8KeyMap<MatchCode> classOptionsMap,
            Utf8KeyMap<MatchCode> methodOptionsMap, Utf8KeyMap<MatchCode> fieldOptionsMap, ByteBuffer decodeBuffer,
            int decodeBufferSize, Method lookupMethod);

    /**
     * A disabled dispatcher or an unknown ID does nothing, and any Throwable from the handler goes
     * to ErrorReporter, so it never propagates into the instrumented method.
     */
    public static void dispatchInvoke(int probeId, Class stackFrameClass, String descriptor, String name, String signature, Object self,
            Object[] arguments) {
        if (enabled) {
            try {
                Probe probe = probes.get(probeId);
                if (probe != null) {
                    probe.handler.onInvoke(probe, self, stackFrameClass, descriptor, name, signature, arguments);
                }
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
            }
        }
    }

    /**
     * Same contract as dispatchInvoke; the result value comes first in this parameter list but
     * last in the call to onReturn.
     */
    public static void dispatchReturn(Object resultValue, int probeId, Class stackFrameClass, String descriptor, String name, String signature) {
        if (enabled) {
            try {
                Probe probe = probes.get(probeId);
                if (probe != null) {
                    probe.handler.onReturn(probe, stackFrameClass, descriptor, name, signature, resultValue);
                }
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
            }
        }
    }

    /**
     * Same contract as dispatchInvoke: the throwable being thrown is passed to onThrow, while a
     * throwable raised by onThrow itself is only reported.
     */
    public static void dispatchThrow(Throwable throwable, int probeId, Class stackFrameClass, String descriptor, String name, String signature) {
        if (enabled) {
            try {
                Probe probe = probes.get(probeId);
                if (probe != null) {
                    probe.handler.onThrow(probe, stackFrameClass, descriptor, name, signature, throwable);
                }
            } catch (Throwable t) {
                ErrorReporter.handleError(t);
            }
        }
    }

    /**
     * Callbacks may throw anything, because the dispatch methods catch and report it; matches
     * backs the static check a(int, String, String).
     */
    public interface ProbeHandler {
        public void onInvoke(Probe probe, Object self, Class stackFrameClass, String packagePath, String typeName, String methodName, Object[] args)
                throws Throwable;

        public void onReturn(Probe probe, Class stackFrameClass, String packagePath, String typeName, String methodName, Object resultValue)
                throws Throwable;

        public void onThrow(Probe probe, Class stackFrameClass, String packagePath, String typeName, String methodName, Throwable throwable)
                throws Throwable;

        public boolean matches(String descriptor, String className, String callSiteInfo);
    }

    /**
     * The single-letter field names must stay as they are, since refreshProbes finds them through
     * getDeclaredField; renaming one makes that lookup fail and the native call is skipped.
     */
    public static class TypeDescriptor {
        // the fields a, b, c and d are looked up by name in refreshProbes

        // visible
        protected boolean b;

        // tracked
        protected boolean c;

        // synthetic
        protected boolean d;

        // descriptor
        protected String a;

        /**
         * Accepts a dotted class name or a ready descriptor: "java.util.Map" becomes
         * "Ljava/util/Map;", while "Ljava/util/Map;" is kept because it ends with ';'.
         */
        public TypeDescriptor(String typeName, boolean visible, boolean tracked, boolean synthetic) {
            this.b = visible;
            this.c = tracked;
            this.d = synthetic;
            if (typeName.endsWith(";")) {
                this.a = typeName;
            } else {
                a = "L" + typeName.replace('.', '/') + ";";
            }
        }

        /**
         * Copies all four fields, including tracked, so a Probe built from it starts with the same
         * equality state.
         */
        public TypeDescriptor(TypeDescriptor probe) {
            this.b = probe.b;
            this.c = probe.c;
            this.d = probe.d;
            this.a = probe.a;
        }

        public String getDescriptor() {
            return a;
        }

        public void setTracked(boolean tracked) {
            this.c = tracked;
        }

        public boolean isTracked() {
            return c;
        }

        public boolean isSynthetic() {
            return d;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TypeDescriptor)) {
                return false;
            }
            TypeDescriptor other = (TypeDescriptor) obj;
            if (d != other.d) {
                return false;
            }
            if (b != other.b) {
                return false;
            }
            if (!a.equals(other.a)) {
                return false;
            }
            return true;
        }

        /**
         * Uses the same three fields that TypeDescriptor.equals compares, so equal objects hash
         * equally; this also holds for Probe, whose equals only adds the tracked flag.
         */
        public int hashCode() {
            final int prime = 31;
            int hash = 0;
            hash = prime * hash + a.hashCode();
            hash = prime * hash + (b ? 1 : 0);
            hash = prime * hash + (d ? 1 : 0);
            return hash;
        }

        public String toString() {
            return a;
        }
    }

    /**
     * For refreshProbes, a probe's identity is its descriptor and flags; handler and ID play no
     * part in equals or hashCode.
     */
    public static class Probe extends TypeDescriptor {
        private ProbeHandler handler;

        // probe ID, looked up by name in refreshProbes
        private int e;

        public Probe(TypeDescriptor descriptor) {
            super(descriptor);
        }

        public ProbeHandler getHandler() {
            return handler;
        }

        public void setHandler(ProbeHandler handler) {
            this.handler = handler;
        }

        public int getProbeId() {
            return e;
        }

        /**
         * refreshProbes overwrites this ID for every active probe, so a value set here beforehand
         * is replaced.
         */
        public void setProbeId(int eventId) {
            this.e = eventId;
        }

        /**
         * The cast cannot fail, since super.equals is true only for a TypeDescriptor.
         */
        @Override
        public boolean equals(Object obj) {
            // TypeDescriptor.equals() does not compare the tracked flag
            return super.equals(obj) && ((TypeDescriptor) obj).c == c;
        }

        public boolean isVisible() {
            return b;
        }
    }
}
