/*
 * consolidate gives a raw call site a consolidated site whose negative id is shared by every site
 * reached along the same transaction path. It builds the path from a sampled node, walks or
 * extends rootTree through allocateId, and caches the answer in consolidatedCallSites. A path that
 * passes through a remote site not yet consolidated is parked in unresolved until retryUnresolved
 * finds that remote mapped. callSiteCount counts assigned leaves, and once it reaches threshold,
 * new paths get null instead of growing the tree. postConstruct restores the saved tree at
 * startup, and purgeCollected prunes branches whose names or VMs are gone.
 */
package com.torrenex.callsite;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.Node;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.callsite.IdAllocator;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.Nullable;

import com.welneria.framework.lifecycle.Lifecycle;
import com.welneria.framework.io.FileUtils;
import com.torrenex.agent.base.util.ChecksumStream;
import com.torrenex.agent.serialization.StorageFormat;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.protocol.io.Checksum;

/**
 * Maps call sites to consolidated call sites by their transaction path and persists the path tree.
 */

@Singleton
public class CallSiteCache extends DatabaseAccess implements Lifecycle {

    /**
     * Cap for both consolidatedCallSites and unresolved; either map is emptied outright, not
     * trimmed, once it fills.
     */
    private static final int maxCallSites = Settings.getInt("callSiteCacheSize", 200000);
    /**
     * Id meaning no call site: written for tree nodes without one, skipped when read back, and
     * used as the instance id of newly assigned leaf sites.
     */
    private static final long zeroId = 0L;
    /**
     * Instance id that marks a leaf site read from disk; allocateId replaces such a site on first
     * use so that it is counted in callSiteCount once.
     */
    private static final long oneId = 1L;
    public static final String CALL_SITES_FILE = "callsites.dat";

    @Inject
    private AgentContext vmLookup;

    @Inject
    private NameDictionaryProvider callSiteSerializer;

    /**
     * Starts at Long.MAX_VALUE, so the cache is never over threshold until setThreshold is called.
     */
    private long threshold = Long.MAX_VALUE;

    /**
     * Leaf ids handed out through assignId since the last reset; load resets it to zero, so sites
     * restored from disk count only when they are reused.
     */
    private final AtomicLong callSiteCount = new AtomicLong();
    /**
     * Synchronized because lookupConsolidated reads it without holding the instance lock.
     */
    private Map<TorrenexCallSite, TorrenexCallSite> consolidatedCallSites = Collections
            .synchronizedMap(new HashMap<TorrenexCallSite, TorrenexCallSite>());
    /**
     * Next consolidated id to hand out; ids run -1, -2, and so on, so they never collide with
     * positive raw ids, which lookupConsolidated passes through unchanged.
     */
    @GuardedBy("this")
    private long nextSyntheticId = -1L;

    /**
     * Unnamed root of the path tree; a node that ends a consolidated path holds a single call site
     * carrying its id.
     */
    @GuardedBy("this")
    private TransactionTree rootTree = new TransactionTree();

    /**
     * One step of a path; name is mutable because resolveRemotes rewrites remote names to their
     * consolidated form.
     */
    private static class PathElement {
        String name;

        TransactionType type;

        public PathElement(String name, TransactionType type) {
            this.name = name;
            this.type = type;
        }

    }

    /**
     * A site waiting for a remote in its path to be consolidated, together with the root-first
     * path built for it.
     */
    private static class PendingCallSite {
        TorrenexCallSite site;

        List<PathElement> path;

        public PendingCallSite(TorrenexCallSite site, List<PathElement> path) {
            this.site = site;
            this.path = path;
        }
    }

    /**
     * Call sites whose path contains a remote site that is not yet consolidated, keyed by that
     * remote site; retryUnresolved retries them.
     */
    @GuardedBy("this")
    private final Map<TorrenexCallSite, PendingCallSite> unresolved = new HashMap<TorrenexCallSite, PendingCallSite>();

    /**
     * Any failure while reading, a checksum mismatch included, falls back to an empty tree with
     * ids restarting at -1 rather than stopping startup.
     */
    @Override
    public void postConstruct() {
        try {
            load();
        } catch (Throwable t) {
            AgentContext.LOG.error("could not read call site tree", t);
            synchronized (this) {
                rootTree = new TransactionTree();
                nextSyntheticId = -1;
            }
        }
    }

    /**
     * Takes entries whose remote site now has a mapping and resolves each, until none is left;
     * whatever is still pending is then discarded. Returns true if at least one entry was taken.
     * An exception ends the loop, but the map is still cleared.
     */
    public synchronized boolean retryUnresolved() {
        int count = unresolved.size();
        try {
            PendingCallSite pending = pollResolvable();
            while (pending != null) {
                resolveEntry(pending);
                pending = pollResolvable();
            }
        } catch (Throwable t) {
            AgentContext.LOG.error("error resolving unresolved call sites", t);
        }
        boolean result = count != unresolved.size();
        unresolved.clear();
        return result;
    }

    /**
     * Once every remote in the path has a consolidated form, the site is consolidated without the
     * threshold check. If that made a new mapping, the entry waiting on this site as its own
     * remote is resolved next, so a chain of remotes settles in one pass.
     */
    private synchronized void resolveEntry(PendingCallSite pending) {
        List<PathElement> path = pending.path;
        if (resolveRemotes(path)) {
            TorrenexCallSite consolidated = consolidateList(path, pending.site, false);
            if (consolidated != pending.site) {
                PendingCallSite next = unresolved.get(pending.site);
                if (next != null) {
                    resolveEntry(next);
                }
            }
        }
    }

    /**
     * Rewrites each REMOTE element to the string of its consolidated site, in place, so the path
     * matches the one used for that consolidated remote. Returns false if a name does not parse or
     * a positive-id remote has no mapping yet; elements rewritten before that point stay
     * rewritten. Remotes with an id of zero or less are kept as they are.
     */
    private boolean resolveRemotes(List<PathElement> path) {
        for (PathElement element : path) {
            if (element.type == TransactionType.REMOTE) {
                TorrenexCallSite remote = TransactionTree.getCallSite(element.name);
                if (remote == null) {
                    return false;
                } else if (remote.getId() > 0) {
                    TorrenexCallSite consolidated = lookupConsolidated(remote, false);
                    if (consolidated == remote) {
                        return false;
                    } else {
                        element.name = consolidated.toString();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns and removes the first entry whose key site now maps to another site, or null if
     * there is none; the order follows HashMap iteration.
     */
    private synchronized PendingCallSite pollResolvable() {
        for (Iterator<Map.Entry<TorrenexCallSite, PendingCallSite>> iterator = unresolved.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<TorrenexCallSite, PendingCallSite> entry = iterator.next();
            if (lookupConsolidated(entry.getKey(), false) != entry.getKey()) {
                iterator.remove();
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * With checkOnly false the count always goes to zero; with true, only once it has reached the
     * threshold.
     */
    public void resetCount(boolean checkOnly) {
        if (!checkOnly || isOverThreshold()) {
            callSiteCount.set(0);
        }
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * A cached mapping, or null when over threshold, is returned at once. Otherwise the path is
     * built; if it passes through an unconsolidated remote, buildPath parks it and returns null,
     * and consolidateList then hands back errorSite unchanged.
     */
    public TorrenexCallSite consolidate(Node<?, ? extends Node> node, TorrenexCallSite errorSite) {
        TorrenexCallSite result = lookupConsolidated(errorSite, true);
        if (result != errorSite) {
            return result;
        }

        List<PathElement> path = buildPath(node, errorSite);
        return consolidateList(path, errorSite, true);
    }

    /**
     * Returns null when over threshold and the path is not in the tree. Returns errorSite when the
     * path is null, the id is zero or anything throws. Otherwise returns a new site pairing the
     * path id with the owning VM id, which is zero if no VM is found.
     */
    @Nullable
    private TorrenexCallSite consolidateList(List<PathElement> path, TorrenexCallSite errorSite,
            boolean keepExisting) {
        try {
            if (path != null) {
                long consolidatedId = allocateId(path, keepExisting);
                if (consolidatedId == Long.MIN_VALUE) {
                    return null;
                } else if (consolidatedId == zeroId) {
                    return errorSite;
                }

                long consolidatedInstanceId = zeroId;
                VM vm = vmLookup.getVmForCallSite(errorSite);
                if (vm != null) {
                    consolidatedInstanceId = vm.getId();
                }

                TorrenexCallSite consolidatedCallSite = new TorrenexCallSite(consolidatedId,
                        consolidatedInstanceId);
                // Later lookups that miss after this clear go through the tree again and get the
                // same ids back.
                if (consolidatedCallSites.size() >= maxCallSites) {
                    consolidatedCallSites.clear();
                }
                consolidatedCallSites.put(errorSite, consolidatedCallSite);
                return consolidatedCallSite;
            }
        } catch (Throwable t) {
            AgentContext.LOG.error("could not get consolidated call site", t);
        }
        return errorSite;
    }

    /**
     * Walks path from the root, one child per element. Over threshold with keepExisting, only
     * existing children are followed and a missing one yields Long.MIN_VALUE; otherwise missing
     * children are created.
     */
    private synchronized long allocateId(List<PathElement> path, boolean keepExisting)
            throws IOException {
        TransactionTree parent = rootTree;
        boolean overThreshold = keepExisting && isOverThreshold();

        for (PathElement element : path) {
            TransactionTree search = new TransactionTree(element.name, element.type,
                    TransactionTreePolicyType.NORMAL.getTypeString());
            if (overThreshold) {
                parent = parent.getChild(search);
                if (parent == null) {
                    return Long.MIN_VALUE;
                }
            } else {
                parent = parent.getOrCreateChild(search);
            }
        }

        // A new leaf takes nextSyntheticId: with -5 pending, the leaf gets -5 and -6 is next. If
        // the decrement wraps to a non-negative value, the counter restarts at -1. The whole tree
        // is saved on every new leaf.
        if (parent.getCallSites() == null) {
            assignId(parent, nextSyntheticId);
            long consolidatedId = nextSyntheticId--;
            if (nextSyntheticId >= 0) {
                nextSyntheticId = -1;
            }

            save();
            return consolidatedId;
        } else {
            TorrenexCallSite errorSite = parent.getCallSites().iterator().next();
            long consolidatedId = errorSite.getId();
            // A leaf restored from disk still carries instance id one; reassigning it keeps the id
            // but counts it once in callSiteCount.
            if (errorSite.getInstanceId() == oneId) {
                assignId(parent, consolidatedId);
            }
            return consolidatedId;
        }
    }

    private void assignId(TransactionTree parent, long consolidatedId) {
        parent.setCallSites(Collections.singleton(new TorrenexCallSite(consolidatedId, zeroId)));
        callSiteCount.incrementAndGet();
    }

    /**
     * Collects nodes from node up to the root, the root itself excluded, then reverses them so the
     * path runs root first. Remote nodes whose names do not parse as call sites are left out. If
     * any remote still has a positive id, the shared path is parked once per such remote and null
     * is returned; a later entry for the same remote replaces an earlier one.
     */
    private List<PathElement> buildPath(Node<?, ? extends Node> node, TorrenexCallSite errorSite) {
        List<TorrenexCallSite> remotes = new ArrayList<TorrenexCallSite>();
        List<PathElement> path = new ArrayList<PathElement>();
        Node<?, ? extends Node> current = node;
        while (current != null && current.getParent() != null) {
            if (TransactionType.isRemote(current.getTransactionType())) {
                TorrenexCallSite remote = TransactionTree.getCallSite(current.getName());
                if (remote != null) {
                    if (remote.getId() > 0) {
                        remotes.add(remote);
                    }
                    path.add(new PathElement(current.getName(), current.getTransactionType()));
                }
            } else {
                path.add(new PathElement(current.getName(), current.getTransactionType()));
            }
            current = current.getParent();
        }

        Collections.reverse(path);

        if (!remotes.isEmpty()) {
            for (TorrenexCallSite remote : remotes) {
                synchronized (this) {
                    if (unresolved.size() > maxCallSites) {
                        unresolved.clear();
                    }
                    unresolved.put(remote, new PendingCallSite(errorSite, path));
                }
            }
            return null;
        } else {
            return path;
        }
    }

    /**
     * Sites with an id of zero or less are already consolidated, or absent, and pass through. A
     * miss returns the input itself, which callers detect by identity, except that with
     * includeUnresolved over threshold it returns null.
     */
    public TorrenexCallSite lookupConsolidated(TorrenexCallSite errorSite, boolean includeUnresolved) {
        if (errorSite == null || errorSite.getId() <= 0) {
            return errorSite;
        }

        TorrenexCallSite consolidatedCallSite = consolidatedCallSites.get(errorSite);
        if (consolidatedCallSite == null) {
            if (includeUnresolved && isOverThreshold()) {
                return null;
            }
            return errorSite;
        } else {
            return consolidatedCallSite;
        }
    }

    public boolean isOverThreshold() {
        return callSiteCount.get() >= threshold;
    }

    /**
     * Layout: an int format version, then a pre-order walk. Each non-root node writes a short type
     * id (0 for none), an int UTF-8 length (-1 for a null name), the name bytes and its leaf id
     * (zero if none). Every node, the root included, then writes its child count. nextSyntheticId
     * and a long checksum of all earlier bytes close the file.
     */
    private synchronized void save() throws IOException {
        final File treeFile = new File(Settings.getDbDirectory(), CALL_SITES_FILE);
        treeFile.getParentFile().mkdirs();

        try (ChecksumStream cs = new ChecksumStream(new FileOutputStream(treeFile))) {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(cs));
            out.writeInt(StorageFormat.CURRENT_VERSION);

            rootTree.visit(new TreeNode.NodeVisitor<TransactionTree>() {

                @Override
                public boolean preVisit(TransactionTree node) throws Exception {
                    if (node != rootTree) {
                        out.writeShort(
                                node.getTransactionType() == null ? 0 : (int) node.getTransactionType()
                                        .getId());

                        final String name = node.getName();
                        if (name == null) {
                            out.writeInt(-1);
                        } else {
                            final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                            out.writeInt(nameBytes.length);
                            out.write(nameBytes);
                        }

                        long id = zeroId;
                        if (node.getCallSites() != null) {
                            id = node.getCallSites().iterator().next().getId();
                        }
                        NameDictionaryProvider.writeId(out, id);
                    }
                    out.writeInt(node.getChildCount());
                    return true;
                }

                @Override
                public void postVisit(TransactionTree node) {
                }
            });
            NameDictionaryProvider.writeId(out, nextSyntheticId);
            // Pushes buffered bytes through the checksum stream first, so the checksum covers
            // everything written before it.
            out.flush();
            out.writeLong(cs.getChecksum());
            out.flush();
        }
    }

    private synchronized void load() throws IOException, InterruptedException {
        final File treeFile = new File(Settings.getDbDirectory(), CALL_SITES_FILE);
        // Twelve bytes are only the version int and the checksum long, so a file that short holds
        // no tree.
        if (!treeFile.isFile() || treeFile.length() <= 12) {
            return;
        }

        long checksum = 0;
        // The last eight bytes hold the checksum; the first pass verifies every byte before them,
        // and the second pass parses.
        try (final RandomAccessFile in = new RandomAccessFile(treeFile, "r")) {
            in.seek(treeFile.length() - 8);
            checksum = in.readLong();
        }

        try (final InputStream in = new BufferedInputStream(new FileInputStream(treeFile))) {
            ChecksumStream cs = new ChecksumStream(new Checksum());
            FileUtils.copy(in, cs, null, false, treeFile.length() - 8);
            if (cs.getChecksum() != checksum) {
                throw new IOException("checksum wrong " + cs.getChecksum() + ", " + checksum
                        + " for " + treeFile);
            }
        }

        try (final DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(treeFile)))) {
            int format = in.readInt();
            readTree(rootTree, in, format);
            nextSyntheticId = NameDictionaryProvider.readId(in, format);

            // Formats that V7 does not support carry one more int after the id, which is read and
            // ignored.
            if (!ProtocolVersion.V7.supports(format)) {
                in.readInt();
            }
            // Restored leaves are not counted here; allocateId counts each one when it is first
            // reused.
            resetCount(false);
        }
    }

    /**
     * Reads the child count, then each child's type, name and id, and recurses, mirroring save.
     * getOrCreateChild merges duplicate entries into one node, and nonzero ids get instance id one
     * to mark them as loaded.
     */
    private void readTree(TransactionTree parent, DataInputStream in, int format)
            throws IOException {
        final int childrenCount = in.readInt();

        TransactionType type;
        String name;
        for (int i = 0; i < childrenCount; ++i) {
            type = TransactionType.fromId(in.readShort());
            name = null;
            final int length = in.readInt();
            if (length >= 0) {
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                name = new String(bytes, StandardCharsets.UTF_8);
            }

            final TransactionTree child = parent.getOrCreateChild(new TransactionTree(name, type,
                    TransactionTreePolicyType.NORMAL.getTypeString()));

            long id = NameDictionaryProvider.readId(in, format);
            if (id != zeroId) {
                child.addCallSite(new TorrenexCallSite(id, oneId));
            }

            readTree(child, in, format);
        }
    }

    /**
     * Copies the current file over any earlier backup; does nothing if no file exists yet.
     */
    public synchronized void backupCallSites() throws IOException {
        File callSitesFile = new File(Settings.getDbDirectory(), CALL_SITES_FILE);
        if (callSitesFile.isFile()) {
            File backupFile = new File(Settings.getBackupDirectory(), CALL_SITES_FILE);
            Files.copy(callSitesFile.toPath(), backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Drops branches whose transaction name has no id in the description cache, or whose remote
     * site is unconsolidated or belongs to a VM that vmConsumer lacks. Returns how many leaves
     * with ids were removed, subtracts them from callSiteCount and saves the tree if anything
     * changed.
     */
    public synchronized long purgeCollected(Connection con, final VmIdConsumer vmConsumer)
            throws SQLException, IOException {
        DescriptionCache descriptionCache = callSiteSerializer.getNameCache();
        try (IdAllocator idAllocator = descriptionCache.openIdAllocator(con);) {
            final int[] countResult = new int[1];
            final int[] existing = new int[1];
            final List<TransactionTree> toRemove = new ArrayList<TransactionTree>();
            rootTree.visit(new TreeNode.NodeVisitor<TransactionTree>() {

                // Holds the keep flags of the enclosing nodes; preVisit reads the parent's flag as
                // the last one and records the node's own.
                BitField bits = new BitField();

                @Override
                public boolean preVisit(TransactionTree node) throws Exception {
                    boolean keep = true;

                    // The root finds no flag and is always kept. Under a dropped node every
                    // descendant is dropped without checks and not listed, so removing the top
                    // node takes the whole subtree.
                    if (bits.isNotEmpty()) {
                        keep = bits.isLastFlagSet();
                        if (keep) {
                            if (node.getTransactionType() == TransactionType.REMOTE) {
                                TorrenexCallSite callSite = TransactionTree.getCallSite(node
                                        .getName());
                                // Remote names that do not parse as a call site are kept.
                                if (callSite != null) {
                                    if (callSite.getId() > 0) {
                                        TorrenexCallSite l = lookupConsolidated(callSite, false);
                                        if (l != null) {
                                            callSite = l;
                                        }
                                    }
                                    // Only consolidated, negative ids name a VM to check; a site
                                    // that is still positive or zero is dropped.
                                    if (callSite.getId() < 0) {
                                        keep = vmConsumer.contains(callSite.getInstanceId());
                                    } else {
                                        keep = false;
                                    }
                                }
                            } else {
                                keep = descriptionCache.lookupId(node.getName(), EntryKind.TRANSACTION,
                                        idAllocator) != 0;
                            }

                            if (!keep) {
                                toRemove.add(node);
                            }
                        }
                    }

                    // Leaves under a dropped node count as collected too.
                    if (node.getCallSites() != null) {
                        if (keep) {
                            ++existing[0];
                        } else {
                            ++countResult[0];
                        }
                    }
                    bits.setFlag(keep);
                    return true;
                }

                @Override
                public void postVisit(TransactionTree node) throws Exception {
                    bits.isLastBitSet();
                }
            });

            if (countResult[0] > 0) {
                // Clamps at zero, because leaves restored from disk can be removed here without
                // ever having been counted.
                if (callSiteCount.addAndGet(-countResult[0]) < 0) {
                    callSiteCount.set(0);
                }

                int count = countResult[0] + existing[0];
                // Share of leaves collected: 30 collected and 70 kept give 30.0 %.
                double percentage = 100 * ((double) countResult[0]) / count;
                if (percentage > 100) {
                    percentage = 100;
                }

                AgentContext.LOG.info(String.format("collected %d call sites (%.1f %%)", countResult[0],
                        percentage));
            }

            if (!toRemove.isEmpty()) {
                for (TransactionTree node : toRemove) {
                    ((TransactionTree) node.getParent()).remove(node);
                }
                save();
            }
            return countResult[0];
        }
    }
}
