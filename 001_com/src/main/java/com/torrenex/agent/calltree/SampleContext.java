/*
 * Accumulates the sampled call tree for one monitored unit of work. The sampler thread passes each
 * new stack of the watched thread to recordSample, which filters frames through a SamplingFilter
 * and adds the elapsed time to the path this stack shares with the previous one. After
 * startCapture pins a stack taken from the calling thread, samples go to the single path built
 * from that stack until stopCapture clears it. Payloads are merged into an interning map.
 * SamplerThread.finishSample reads out the tree, the payloads and the start time.
 */
package com.torrenex.agent.calltree;

import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.calltree.SamplerThread.FilterMode;
import com.torrenex.agent.probe.Payload;

import java.util.HashMap;
import java.util.Map;

public class SampleContext {
    /**
     * Null when the first constructor is used; SamplerThread.finishSample labels a record with a
     * non-null origin as a remote sample.
     */
    private MetricKey origin;
    private CallTreeNode callTree;
    private long startNanos;
    private long lastNanos;
    private Object payload;
    /**
     * Stack from the previous recordSample call; time is added only to frames it shares with the
     * next stack.
     */
    private StackTraceElement[] lastStack;

    /**
     * Volatile because startCapture sets it from the thread whose stack it copies, while
     * SamplerThread reads it through recordSample.
     */
    private volatile DeferredStack pendingStack;

    /**
     * Created lazily by intern, so getInterned returns null until the first payload is interned.
     */
    private Map<Payload, Payload> interned;

    public SampleContext(long startNanos, long currentNanos, Object payload, CallTreeNode callTreeNode) {
        this.callTree = new CallTreeNode();
        this.startNanos = startNanos;
        this.lastNanos = currentNanos;
        this.payload = payload;

        // Books the time from start to creation under a .policy_detection child; the passed node
        // is used only to build lookup keys through withIdentity.
        CallTreeNode node = (CallTreeNode) callTree.getOrCreateChild(callTreeNode.withIdentity(".policy_detection", "", 0));
        node.addTime(currentNanos - startNanos);
    }

    public SampleContext(long startNanos, MetricKey origin, Object payload) {
        this.callTree = new CallTreeNode();
        this.startNanos = startNanos;
        this.lastNanos = startNanos;
        this.origin = origin;
        this.payload = payload;
    }

    public MetricKey getOrigin() {
        return origin;
    }

    public long recordSample(SamplingFilter options, StackTraceElement[] stack, long sampleNanos, CallTreeNode callTreeNode) {
        if (sampleNanos > 0) {
            // For example, 5,123,456 ns becomes 5,123,000 ns.
            sampleNanos = (sampleNanos / 1000) * 1000; // truncate at micro seconds

            DeferredStack ds = pendingStack;
            // A pending deferred stack takes precedence: all time goes to the path it built, and
            // the live stack is only remembered in lastStack.
            if (ds != null) {
                CallTreeNode node = ds.buildTree(options, callTree, callTreeNode);
                node.addTime(sampleNanos);
            } else if (lastStack != null && stack != null) {
                // The innermost frame is at index 0, so the walk starts at the outermost frame.
                // With a previous stack [c, b, a] and a current one [d, b, a], a and b match, then
                // c and d differ, so the time lands on the node for a, then b.
                int sameCount = Math.min(lastStack.length, stack.length);

                CallTreeNode node = callTree;
                int depth = 0;
                // Each child is keyed with the line number of its caller's frame, or -1 when there
                // is no kept caller or the caller was COMPACT.
                int lineNumber = -1;
                FilterMode lastMode = SamplerThread.FilterMode.UNFILTERED;
                for (int i = 0; i < sameCount && depth < CallTreeNode.MAX_SAMPLING_DEPTH; i++) {
                    StackTraceElement element1 = lastStack[lastStack.length - 1 - i];
                    StackTraceElement element2 = stack[stack.length - 1 - i];

                    // find common subtree
                    if (element1.getLineNumber() != element2.getLineNumber() || !element1.getMethodName().equals(element2.getMethodName())
                            || !element1.getClassName().equals(element2.getClassName())) {
                        break;
                    }

                    // remove agent instrumentation from trees
                    if (element1.getMethodName().startsWith("__ejt_")) {
                        break;
                    }

                    FilterMode mode = options.lookup(element1.getClassName());
                    // A COMPACT frame gets a node only directly after an UNFILTERED one, so a run
                    // of compact frames collapses into its first frame. lastMode is updated for
                    // skipped frames too, so a COMPACT frame right after an IGNORE frame is also
                    // dropped. Only added nodes count towards MAX_SAMPLING_DEPTH.
                    if (mode == FilterMode.UNFILTERED || (mode == FilterMode.COMPACT && lastMode == FilterMode.UNFILTERED)) {
                        node = (CallTreeNode) node.getOrCreateChild(callTreeNode.withIdentity(element1.getClassName(), element1.getMethodName(),
                                lineNumber));
                        lineNumber = mode == FilterMode.UNFILTERED ? element1.getLineNumber() : -1;
                        depth++;
                    }

                    lastMode = mode;
                }
                // No frame was kept, for example because the outermost frames differ or every
                // shared frame is filtered, so the time goes under .filtered.
                if (node == callTree) {
                    node = (CallTreeNode) node.getOrCreateChild(callTreeNode.withIdentity(".filtered", "", 0));
                }
                node.addTime(sampleNanos);
            }
        }

        // Stored even when no time was added, so a first sample with zero time or no previous
        // stack only sets up the next comparison.
        lastStack = stack;

        // Only the constructors set lastNanos, so this returns the creation time, which
        // recordStacks uses for the overdue check.
        return lastNanos;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public CallTreeNode getCallTree() {
        return callTree;
    }

    public Map<Payload, Payload> getInterned() {
        return interned;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        CallTreeNode.TreePrinter printer = new CallTreeNode.TreePrinter(null);
        callTree.visit(printer);
        return origin + ": " + printer.toString();
    }

    /**
     * Keeps the current stack from the frame of the given method outwards; its tree is built with the next sample.
     */
    public void startCapture(int depthOffset, long samplingNanos, String className, String methodName) {
        // Turns an internal name such as a/b/C into the dotted form that StackTraceElement
        // reports.
        className = className.replace('/', '.');

        StackTraceElement[] fullStack = Thread.currentThread().getStackTrace();

        StackTraceElement[] stack = null;
        int index = 0;
        // Copies the first matching frame, counting from the innermost, and every frame outside
        // it; if nothing matches, stack stays null.
        for (int i = 0; i < fullStack.length; i++) {
            StackTraceElement element = fullStack[i];
            if (stack == null && element.getClassName().equals(className) && element.getMethodName().equals(methodName)) {
                stack = new StackTraceElement[fullStack.length - i];
            }
            if (stack != null) {
                stack[index++] = element;
            }
        }
        // A zero depthOffset or no matching frame leaves any earlier pendingStack as it was.
        if (depthOffset != 0 && stack != null) {
            pendingStack = new DeferredStack(samplingNanos, stack);
        }
    }

    public void stopCapture() {
        pendingStack = null;
    }

    public Payload intern(Payload payload) {
        return intern(payload, true);
    }

    /**
     * Payloads are matched by equals and hashCode. The first one is stored, as a copy when
     * markActive is true. Later equal payloads are merged into it, and it is returned.
     */
    public Payload intern(Payload payload, boolean markActive) {
        if (interned == null) {
            interned = new HashMap<Payload, Payload>();
        }
        Payload old = interned.get(payload);
        if (old == null) {
            if (markActive) {
                old = payload.copy();
            } else {
                old = payload;
            }
            interned.put(old, old);
        } else {
            old.merge(payload);
        }
        return old;
    }

    /**
     * Adds a .below node at the root if the tree holds nothing but the policy detection node. It
     * gets the time from lastNanos up to the given time stamp nanos.
     */
    public void markBelowIfEmpty(long nanos) {
        if (callTree.getChildCount() == 0
                || (callTree.getChildCount() == 1 && callTree.getChild(new CallTreeNode(null, ".policy_detection", "", 0)) != null)) {
            ((CallTreeNode) callTree.getOrCreateChild(new CallTreeNode(null, ".below", "", 0))).addTime(nanos - lastNanos);
        }
    }

    private static class DeferredStack {
        private final long nanos;
        private StackTraceElement[] stack;
        private CallTreeNode root;

        private DeferredStack(long nanos, StackTraceElement[] stack) {
            this.nanos = nanos;
            this.stack = stack;
        }

        public CallTreeNode buildTree(SamplingFilter options, CallTreeNode callTree, CallTreeNode callTreeNode) {
            // The path is built once and cached in root, so every sample during one capture reuses
            // the same leaf and addCallSite runs once. Unlike the live walk, this has no depth
            // limit and no check for instrumentation methods.
            if (root == null) {
                root = callTree;
                FilterMode lastMode = SamplerThread.FilterMode.UNFILTERED;
                int sourceDepth = -1;

                for (int i = stack.length - 1; i >= 0; i--) {
                    StackTraceElement element = stack[i];
                    FilterMode mode = options.lookup(element.getClassName());
                    if (mode == FilterMode.UNFILTERED || (mode == FilterMode.COMPACT && lastMode == FilterMode.UNFILTERED)) {
                        root = (CallTreeNode) root.getOrCreateChild(callTreeNode.withIdentity(element.getClassName(), element.getMethodName(),
                                sourceDepth));
                        sourceDepth = mode == FilterMode.UNFILTERED ? element.getLineNumber() : -1;
                    }

                    lastMode = mode;
                }

                root.addCallSite(nanos);
            }
            return root;
        }
    }
}
