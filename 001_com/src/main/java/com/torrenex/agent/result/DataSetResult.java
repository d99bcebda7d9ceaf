/*
 * Moves a profiling snapshot between the two sides. On the sending side, finish takes a snapshot
 * from CallTreeRegistry, and write streams the main call tree, end-user stats keyed by id pairs,
 * the sources the tree did not already send, and an async tree. read parses the same layout,
 * resolves each id pair to a SampleSource, merges stats per key and adds top-level transaction
 * totals. The ProtocolContext carries state between these steps under keys such as parameter,
 * lookupMap, keepLookupMap, sentIdSet and keepSentIdSet.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameMap;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.request.SnapshotRequest;
import com.torrenex.agent.sampling.IdentifiedSampler;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.transaction.visitor.TransactionTreeVisitor;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a call tree.
 *
 */
public class DataSetResult extends BaseResult {

    private Transaction transactionTree;

    private Transaction additionalTree;

    /**
     * On write each key is expected to be two base-36 numbers joined by '_', which become the id
     * pair. On read, keys are SampleSource keys and values are EndUserTransaction objects.
     */
    private Map<String, EndUserTransactionStats> transactionToEndUserData;

    /**
     * Set only by read, from the session token that write puts first.
     */
    private long instanceId;

    /**
     * Difference between the last snapshot times before and after finish's snapshot, scaled down
     * by a million.
     */
    private int realInterval;

    public Transaction getTransactionTree() {
        return transactionTree;
    }

    public Transaction getAdditionalTree() {
        return additionalTree;
    }

    @Override
    public void finish(ProtocolContext context) {
        // The context must hold a SnapshotRequest under parameter, and its timestamp is passed to
        // takeSnapshot.
        SnapshotRequest request = (SnapshotRequest) context.get("parameter");
        CallTreeRegistry instance = CallTreeRegistry.getInstance();
        // Read before takeSnapshot so it can be compared with the value read afterwards.
        long oldSnapshotTime = instance.getLastSnapshotTime();
        CallTreeRegistry.Snapshot snapshot = instance.takeSnapshot(request.getTimestamp(), true);
        this.transactionTree = snapshot.getTree();
        this.additionalTree = snapshot.getAsyncTree();
        this.transactionToEndUserData = snapshot.getInfos();
        // The tree walk for logging runs only when COMMUNICATION level 4 is enabled.
        if (LogFacade.isEnabled(LogCategory2.COMMUNICATION, 4)) {
            TransactionTreeVisitor<Void> visitor = new TransactionTreeVisitor<Void>(null);
            this.transactionTree.visit(visitor);
            LogFacade.log(LogCategory2.COMMUNICATION, 4, true, visitor);
        }
        long newSnapshotTime = instance.getLastSnapshotTime();
        // Two divisions by 1000, so a difference of 5,000,000,000 becomes 5000, then truncated to
        // int.
        this.realInterval = (int) ((newSnapshotTime - oldSnapshotTime) / 1000L / 1000L);
    }

    @Override
    public void read(ProtocolContext context, DataInputStream in) throws IOException {
        // Order must mirror write: token, interval, main tree, standalone count, entries, source
        // list, async tree.
        instanceId = in.readLong();
        realInterval = in.readInt();
        transactionTree = new Transaction();
        additionalTree = new Transaction();
        transactionToEndUserData = new HashMap<String, EndUserTransactionStats>();
        // With this flag set, the map built during the tree read is picked up from lookupMap
        // below. The finally block clears both keys.
        context.put("keepLookupMap", true);
        try {
            transactionTree.read(context, in);
            IdNameMap<SampleSource> lookupMap = (IdNameMap<SampleSource>) context.get("lookupMap");
            // A new map covers the case where the tree read left none behind.
            if (lookupMap == null) {
                lookupMap = new IdNameHashMap<SampleSource>();
            }
            int standaloneTransactionCount = in.readInt();
            // A count of 0 means neither entries nor the source list follow, matching write, which
            // skips both for an empty map.
            if (standaloneTransactionCount > 0) {
                List<IdentifiedEndUserTransaction> l = new ArrayList<IdentifiedEndUserTransaction>();
                for (int i = 0; i < standaloneTransactionCount; i++) {
                    long idHigh = in.readLong();
                    long idLow = in.readLong();
                    IdentifiedEndUserTransaction eut = new IdentifiedEndUserTransaction(idHigh, idLow);
                    eut.read(context, in);
                    l.add(eut);
                }
                // Adds the sources that write sent for ids missing from the tree, before the
                // entries are resolved against the map.
                while (in.readBoolean()) {
                    SampleSource sampleSource = new SampleSource();
                    sampleSource.read(context, in);
                    lookupMap.put(sampleSource.getId(), sampleSource);
                }
                // An entry is kept only if idHigh finds a source whose key has a checksum equal to
                // idLow; other entries are dropped. Entries with the same key merge into the first
                // one stored.
                for (IdentifiedEndUserTransaction eut : l) {
                    SampleSource sampleSource = lookupMap.get(eut.getIdHigh());
                    if (sampleSource != null && sampleSource.getKey() != null
                            && IdentifiedSampler.checksum(sampleSource.getKey()) == eut.getIdLow()) {
                        EndUserTransaction endUserTransaction = (EndUserTransaction) transactionToEndUserData.get(sampleSource.getKey());
                        if (endUserTransaction != null) {
                            endUserTransaction.merge(eut);
                        } else {
                            eut.setName(sampleSource.getKey());
                            transactionToEndUserData.put(sampleSource.getKey(), eut);
                            endUserTransaction = eut;
                        }
                        // The entry's transaction totals are the count and time of its web transaction at the
                        // top of the tree (one node per policy type), whose nodes share the lookup's sources.
                        for (Transaction transaction : transactionTree.<Transaction>children()) {
                            // Compared by identity, so only top-level nodes that hold this exact
                            // SampleSource add their totals.
                            if (transaction.getInfo() == sampleSource) {
                                endUserTransaction.addTransaction(transaction.getCount(), transaction.getTime());
                            }
                        }
                    }
                }
            }
            // Drops top-level nodes with no children and no data, after their totals were used
            // above.
            for (Iterator<Transaction> it = transactionTree.<Transaction>children().iterator(); it.hasNext();) {
                Transaction transaction = it.next();
                if (transaction.getChildCount() == 0 && transaction.isEmpty()) {
                    it.remove();
                }
            }
            additionalTree.read(context, in);
        } finally {
            // Cleared even when reading fails, so a later message cannot reuse this map.
            context.put("lookupMap", null);
            context.put("keepLookupMap", false);
        }
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream out) throws IOException {
        // The session token goes where read expects instanceId.
        out.writeLong(AgentBootstrap.getSessionToken());
        out.writeInt(realInterval);
        // The flag keeps the set of ids sent with the tree in the context; it is read back as
        // sentIdSet right after and then cleared.
        context.put("keepSentIdSet", true);
        transactionTree.write(context, out);
        context.put("keepSentIdSet", false);
        VmIdConsumer sentIdSet = (VmIdConsumer) context.get("sentIdSet");
        context.put("sentIdSet", null);

        out.writeInt(transactionToEndUserData.size());
        if (transactionToEndUserData.size() > 0) {
            final LongHashSet newIds = new LongHashSet();
            for (Map.Entry<String, EndUserTransactionStats> entry : transactionToEndUserData.entrySet()) {
                long idHigh = 0;
                long idLow = 0;
                try {
                    String idString = entry.getKey();
                    // Keys without '_' or that fail base-36 parsing leave both ids 0. For example
                    // "a_z" gives idHigh 10 and idLow 35.
                    int index = idString.indexOf('_');
                    if (index > -1) {
                        idHigh = Long.valueOf(idString.substring(0, index), 36);
                        idLow = Long.valueOf(idString.substring(index + 1), 36);
                    }
                } catch (Throwable e) {
                }

                // Only nonzero ids that the tree did not send need their source sent. Each entry
                // is still written, even with ids 0.
                if (idHigh != 0 && !sentIdSet.contains(idHigh)) {
                    newIds.accept(idHigh);
                }
                out.writeLong(idHigh);
                out.writeLong(idLow);
                entry.getValue().write(context, out);
            }

            LogFacade.log(LogCategory2.COMMUNICATION, 10, true, "standalone end user transactions %d\n", newIds.size());
            // Matching sources are found in CallTreeRegistry by id, and each one is prefixed with
            // true. The false after the loop ends the list even when none were found.
            if (newIds.size() > 0) {
                Collection<SampleSource> sampleSources = CallTreeRegistry.getInstance().findTransactions(new CallTreeRegistry.TransactionFilter() {
                    public boolean matches(SampleSource sampleSource) {
                        return newIds.contains(sampleSource.getId());
                    }
                });
                LogFacade.log(LogCategory2.COMMUNICATION, 10, true, "found names %d\n", sampleSources.size());
                for (SampleSource sampleSource : sampleSources) {
                    out.writeBoolean(true);
                    sampleSource.write(context, out);
                }
            }

            out.writeBoolean(false);
        }
        // The async tree is written last in every case.
        additionalTree.write(context, out);
    }

    public int getRealInterval() {
        return realInterval;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public Map<String, EndUserTransactionStats> getTransactionToEndUserData() {
        return transactionToEndUserData;
    }

    @Override
    public String toString() {
        return "DataSetResult{" +
                "transactionTree=" + transactionTree +
                ", instanceId=" + instanceId +
                ", realInterval=" + realInterval +
                ", transactionToEndUserData=" + transactionToEndUserData +
                "} " + super.toString();
    }
}
