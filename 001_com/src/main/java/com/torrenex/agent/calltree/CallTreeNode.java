/*
 * Holds one call-tree node, identified by class, method and line, with its accumulated time and
 * optional call-site ids, and handles its binary encoding, merging and a collapse into a
 * per-method callers view. write makes two passes over the tree. The first collects every distinct
 * class and method name into a string table and writes it. The second writes one NodeWriter record
 * per node, naming strings by table id with 0 for null. read reverses this and keeps the decoded
 * table in the ProtocolContext attribute "payloadLookupMap" while it runs. equals, hashCode and
 * compareIdentity use only class, method and line, so nodes with the same identity are one key in
 * a children map.
 */
package com.torrenex.agent.calltree;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.TreeTextPrinter;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.support.longs.EmptyLongList;
import com.torrenex.agent.support.longs.LongArrayList;
import com.torrenex.agent.support.longs.StackSamples;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CallTreeNode extends TreeNode {

    public static final String POLICY_DETECTION_SUFFIX = ".policy_detection";
    public static final String FILTERED_SUFFIX = ".filtered";
    public static final String BELOW_SUFFIX = ".below";
    public static final String REMOTE_VM_SUFFIX = ".remote_vm";
    /**
     * Read once at class load from the agent setting maxSamplingDepth, defaulting to 300.
     */
    static final int MAX_SAMPLING_DEPTH = AgentConfig.getInt("maxSamplingDepth", 300);

    private String className;
    private String methodName;
    private int line;
    private long time;
    /**
     * Allocated on first use; null means no call sites, and getCallSites then returns the shared
     * empty list.
     */
    private LongArrayList callSites;

    /**
     * Leaves class, method and line null; collapseTree uses such a node as a reusable lookup key,
     * and RootNode relies on the null identity.
     */
    public CallTreeNode() {
    }

    public CallTreeNode(CallTreeNode parent, String className, String method, int line) {
        super(parent);
        this.className = className;
        this.methodName = method;
        this.line = line;
    }

    /**
     * Both numbers are written in base 36, so tid 35 and id 36 give "z:10".
     */
    public static String toKey(long tid, long id) {
        return Long.toString(tid, 36) + ":" + Long.toString(id, 36);
    }

    /**
     * The id is written in base 36, so ("Foo", 71) gives "Foo:1z".
     */
    public static String toLabelKey(String className, long id) {
        return className + ":" + Long.toString(id, 36);
    }

    /**
     * Mutates this node and returns it. Because hashCode depends on these three fields, this must
     * not be called on a node that is already stored as a hash key.
     */
    public CallTreeNode withIdentity(String className, String methodName, int line) {
        this.className = className;
        this.methodName = methodName;
        this.line = line;
        return this;
    }

    /**
     * Adds the time here and then recursively to every ancestor, so the recursion is as deep as
     * the node.
     */
    public void propagateTime(long time) {
        addTime(time);
        if (getParent() != null) {
            ((CallTreeNode) getParent()).propagateTime(time);
        }
    }

    /**
     * Copies only the identity of the entry; time, call sites and children start empty, and a null
     * entry yields a node whose identity is null.
     */
    protected CallTreeNode createChild(CallTreeNode entry) {
        if (entry == null) {
            return new CallTreeNode(this, null, null, 0);
        }
        return new CallTreeNode(this, entry.getClassName(), entry.getMethodName(), entry.getLine());
    }

    @Override
    public void read(ProtocolContext context, DataInputStream is) throws IOException {
        // only the outermost node reads the shared string table and clears it afterwards
        boolean top = context.getAttribute("payloadLookupMap") == null;
        if (top) {
            context.setAttribute("payloadLookupMap", readStringTable(is));
        }
        try {
            Cache<String> index = (Cache<String>) context.getAttribute("payloadLookupMap");
            // Fields are read in the same order NodeWriter.enter writes them: class id, method id,
            // line, time, then the call-site count and values.
            className = index.get(is.readInt());
            methodName = index.get(is.readInt());
            line = is.readInt();
            time = is.readLong();
            int numCallSites = is.readInt();
            // A count of zero leaves callSites null, matching the lazy state of a node that never
            // had call sites.
            if (numCallSites > 0) {
                callSites = new LongArrayList(numCallSites);
                for (int i = 0; i < numCallSites; i++) {
                    callSites.add(is.readLong());
                }
            }
            // What is left of this node's record, starting with the child count NodeWriter writes,
            // is consumed here.
            super.read(context, is);
        } finally {
            // Runs even when reading throws, so the next read on the same context decodes a fresh
            // table instead of reusing a stale one.
            if (top) {
                context.setAttribute("payloadLookupMap", null);
            }
        }
    }

    @Override
    public final void write(ProtocolContext context, DataOutputStream os) throws IOException {
        // The table must be built before any node is written, because each node record refers to
        // strings only by their id.
        Map<String, Integer> index = writeStringTable(os);
        visit(new NodeWriter(os, index));
    }

    private Map<String, Integer> writeStringTable(DataOutputStream os) throws IOException {
        final Map<String, Integer> result = new HashMap<String, Integer>();
        visit(new NodeVisitor() {
            // Ids start at 1 so that 0 stays free to encode a null name; one map serves both
            // kinds, so a class and a method with equal text share an id.
            int nextIndex = 1;

            public boolean registerNode(CallTreeNode node) {
                if (node.getClassName() != null && !result.containsKey(node.getClassName())) {
                    result.put(node.getClassName(), nextIndex++);
                }
                if (node.getMethodName() != null && !result.containsKey(node.getMethodName())) {
                    result.put(node.getMethodName(), nextIndex++);
                }
                return true;
            }

            public void finishNode(CallTreeNode node) {
            }

            @Override
            public void postVisit(TreeNode node) throws Exception {
                finishNode((CallTreeNode) node);
            }

            @Override
            public boolean preVisit(TreeNode node) throws Exception {
                return registerNode((CallTreeNode) node);
            }
        });
        // Entries come out in HashMap order, so the reader must key them by the written id, not by
        // position.
        os.writeInt(result.size());
        for (Map.Entry<String, Integer> entry : result.entrySet()) {
            os.writeInt(entry.getValue());
            // Truncating to 10000 chars keeps writeUTF within its 65535-byte limit, because each
            // char encodes to at most 3 bytes (30000 bytes).
            if (entry.getKey().length() > 10000) {
                os.writeUTF(entry.getKey().substring(0, 10000));
            } else {
                os.writeUTF(entry.getKey());
            }
        }
        return result;
    }

    private Cache<String> readStringTable(DataInputStream is) throws IOException {
        Cache<String> index = new HashIdMap<String>();
        int size = is.readInt();
        for (int i = 0; i < size; i++) {
            int key = is.readInt(); // id
            String value = is.readUTF();

            index.put(key, value);
        }
        return index;
    }

    public StackSamples getCallSites() {
        // Never returns null, so callers can iterate without a check.
        return callSites == null ? EmptyLongList.EMPTY : callSites;
    }

    void addCallSite(long callSite) {
        if (callSites == null) {
            callSites = new LongArrayList();
        }
        callSites.add(callSite);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getLine() {
        return line;
    }

    public long getTime() {
        return time;
    }

    public void addTime(long time) {
        this.time += time;
    }

    @Override
    public ProtocolVersion getProtocolRequirement() {
        return ProtocolVersion.V1;
    }

    /**
     * Time, call sites, parent and children are ignored, so nodes at different places in the tree
     * compare equal when their identity matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallTreeNode)) {
            return false;
        }

        CallTreeNode that = (CallTreeNode) o;

        if (line != that.line) {
            return false;
        }
        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + line;
        return result;
    }

    public void mergeChildren(CallTreeNode rootTreeNode) {
        if (rootTreeNode.children != null) {
            if (children == null) {
                children = new HashMap<TreeNode, TreeNode>();
            }
            // Each child of the given node is reparented here. Remove-then-put replaces any equal
            // child already present, together with its time and subtree, instead of combining
            // them.
            for (Object o : rootTreeNode.children.keySet()) {
                TreeNode child = (TreeNode) o;
                child.setParent(this);
                children.remove(child);
                children.put(child, child);
            }
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Time minus the children's times; for example, 100 with children of 30 and 50 gives 20. The
     * result can be negative when the children add up to more.
     */
    public long getSelfTime() {
        long time = this.time;
        if (children != null) {
            for (Object o : children.keySet()) {
                time -= ((CallTreeNode) o).getTime();
            }
        }
        return time;
    }

    // builds a tree with one top-level node per method holding its self time, with the callers below
    public CallTreeNode collapseTree() {
        final RootNode newRoot = new RootNode();
        final Map<CallTreeNode, CallTreeNode> newNodes = new HashMap<CallTreeNode, CallTreeNode>();
        final Deque<CallTreeNode> stack = new ArrayDeque<CallTreeNode>();
        visit(new NodeVisitor() {
            // Single scratch key reused for every lookup; getOrCreateChild copies its identity
            // into a new node, so the scratch object itself is never stored.
            private CallTreeNode keyNode = new CallTreeNode();

            public boolean enter(CallTreeNode node) {
                // The receiver is neither counted nor pushed, so it appears nowhere in the
                // collapsed tree.
                if (node != CallTreeNode.this) {
                    long time = node.getSelfTime();
                    // Class names starting with a dot and nodes without positive self time are
                    // left out as entries, but they are still pushed below and so can appear as
                    // callers.
                    if (node.getClassName() != null && !node.getClassName().startsWith(".") && time > 0) {
                        // Line -1 merges every line of one method into a single top-level node.
                        CallTreeNode newNode = newNodes.get(keyNode.withIdentity(node.getClassName(), node.getMethodName(), -1));
                        if (newNode == null) {
                            newNode = (CallTreeNode) newRoot.getOrCreateChild(keyNode);
                            newNodes.put(newNode, newNode);
                        }
                        newNode.addTime(time);
                        int childLine = node.getLine();
                        // The stack yields the nearest caller first, and each caller level takes
                        // the line of the node one step below it. For the path A(5) -> B(7) ->
                        // C(9), with C having self time 4, this builds C, then (B, 9), then (A,
                        // 7), and each gets +4.
                        for (CallTreeNode ancestor : stack) {
                            newNode = (CallTreeNode) newNode.getOrCreateChild(keyNode.withIdentity(ancestor.getClassName(), ancestor.getMethodName(), childLine));
                            newNode.addTime(time);
                            childLine = ancestor.getLine();
                        }
                    }
                    // Pushed whether or not the node was counted, so the pop in exit always
                    // matches.
                    stack.push(node);
                }
                return true;
            }

            public void exit(CallTreeNode node) {
                if (node != CallTreeNode.this) {
                    stack.pop();
                }
            }

            @Override
            public void postVisit(TreeNode node) throws Exception {
                exit((CallTreeNode) node);
            }

            @Override
            public boolean preVisit(TreeNode node) throws Exception {
                return enter((CallTreeNode) node);
            }
        }
        );
        return newRoot;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        return compareIdentity((CallTreeNode) o);
    }

    /**
     * Orders by class, then method, with null handled by ClassNames.compareNullSafe, then by line
     * difference.
     */
    public int compareIdentity(@NotNull CallTreeNode o) {
        int result = ClassNames.compareNullSafe(className, o.className);
        if (result == 0) {
            result = ClassNames.compareNullSafe(methodName, o.methodName);
            if (result == 0) {
                result = line - o.line;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        visit(new TreePrinter(builder));
        return builder.toString();
    }

    @Override
    protected TreeNode createChildInt(TreeNode entry) {
        return createChild((CallTreeNode) entry);
    }

    /**
     * Root of the tree built by collapseTree; its null class name makes TreePrinter label it
     * "root:".
     */
    public static class RootNode extends CallTreeNode {

        private RootNode() {
        }

        @Override
        protected TreeNode createChildInt(TreeNode entry) {
            return super.createChild((CallTreeNode) entry);
        }

        @Override
        public int compareTo(@NotNull Object o) {
            return super.compareIdentity((CallTreeNode) o);
        }
    }

    public static class TreePrinter extends TreeTextPrinter {

        public TreePrinter(Appendable out) {
            super(out);
        }

        /**
         * A node with call sites gets one extra line listing them; any other node gets the
         * superclass default.
         */
        protected List<String> additionalLines(CallTreeNode node) {
            if (node.getCallSites().size() > 0) {
                return Collections.singletonList("call sites: " + node.getCallSites());
            }
            return super.getAdditionalLines(node);
        }

        protected void appendNodeLabel(Appendable out, CallTreeNode node) throws IOException {
            if (node.getClassName() == null) {
                out.append("root: ");
            } else {
                out.append(node.getClassName()).append(".").append(node.getMethodName()).append(" (").append(String.valueOf(node.getLine())).append("): ");
            }
            // Time is divided by 1,000,000 with truncation, so 2,500,000 prints as "2 ms".
            out.append(String.valueOf(node.getTime() / 1000 / 1000)).append(" ms");
        }

        @Override
        protected void appendInfo(Appendable out, TreeNode node) throws IOException {
            appendNodeLabel(out, (CallTreeNode) node);
        }

        @Override
        protected List getAdditionalLines(TreeNode node) {
            return additionalLines((CallTreeNode) node);
        }
    }

    /**
     * Writes one fixed-layout record per node in visit order. index.get succeeds only while the
     * tree is unchanged since writeStringTable collected the names.
     */
    private static class NodeWriter implements NodeVisitor {

        private final DataOutputStream os;
        private final Map<String, Integer> index;

        public NodeWriter(DataOutputStream os, Map<String, Integer> index) {
            this.os = os;
            this.index = index;
        }

        public boolean enter(CallTreeNode node) throws Exception {
            os.writeInt(node.className == null ? 0 : index.get(node.className));
            os.writeInt(node.methodName == null ? 0 : index.get(node.methodName));
            os.writeInt(node.line);
            os.writeLong(node.time);
            StackSamples stackSamples = node.getCallSites();
            os.writeInt(stackSamples.size());
            for (int i = 0; i < stackSamples.size(); i++) {
                os.writeLong(stackSamples.get(i));
            }
            // A missing children map is written as a count of 0.
            if (node.children == null) {
                os.writeInt(0);
            } else {
                os.writeInt(node.children.size());
            }
            return true;
        }

        public void exit(CallTreeNode node) throws Exception {
        }

        @Override
        public void postVisit(TreeNode node) throws Exception {
            exit((CallTreeNode) node);
        }

        @Override
        public boolean preVisit(TreeNode node) throws Exception {
            return enter((CallTreeNode) node);
        }
    }
}
