/*
 * Gathers the transaction trees, end-user transaction components and transaction counts reported
 * for one recording interval into shared per-interval state, from VMs through record and from
 * child collectors through recordTree. Once the collector accepts the gathered VM and
 * child-identifier sets, storeGroupData hands the merged trees to the name dictionary and
 * dashboard, passes the raw totals up to the parent collector's recorder, marks the interval
 * flushed and resets the state. Both entry points first run maybeFlush, which stores data left
 * from an earlier interval and marks skipped intervals flushed. Every entry point that touches
 * this state is synchronized on the recorder.
 */
package com.torrenex.policy.aggregation;

import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.server.cache.series.TransactionTreeBuilder;
import com.torrenex.server.cache.series.TreeMerger;
import com.torrenex.dashboard.aggregation.DashboardUpdater;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.result.EndUserTransactionStats;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.config.VmType;
import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.NamePart;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionRecorder {

	/**
	 * Called with the time of each interval marked flushed; returning true removes the listener so
	 * it is not called again.
	 */
	public interface CompletionListener {
		boolean completed(long time);
	}

	private final VmCacheNode collector;
	private TransactionTree currentTree = new TransactionTree();
	private TransactionTree pendingTree = new TransactionTree();
	private Map<String, EndUserTransaction> componentsByName = new HashMap<>();

	/**
	 * lastTime holds the flushTime of the interval being gathered and is 0 when nothing has been
	 * gathered since the last store. lastFlushTime holds the time of the last interval marked
	 * flushed, and is 0 before the first.
	 */
	private long lastTime, lastFlushTime;

	// summed per record, averaged over recordCount when the group data is stored
	private long totalValue;
	private Set<VM> vms = new HashSet<>();
	private Set<VmIdentifier> identifiers = new HashSet<>();
	private int recordCount;
	/**
	 * Ids of pool member VMs seen this interval: all that reported, those with non-empty results,
	 * and those whose pending tree has children. These are filled only when this collector's VM is
	 * a pool.
	 */
	private VmIdConsumer childTrackers = new LongHashSet();
	private VmIdConsumer collectionTrackers = new LongHashSet();
	private VmIdConsumer vmTrackers = new LongHashSet();
	private final TransactionTreeBuilder currentMerger;
	private final TreeMerger pendingMerger = new TreeMerger();
	private final DashboardUpdater dashboardUpdater;
	private final boolean poolVm;

	private volatile CompletionListener completionListener;

	public TransactionRecorder(VmCacheNode collector, NameDictionaryProvider nameDictionary, ConfigManager configManager) {
		this.collector = collector;
		currentMerger = new TransactionTreeBuilder(nameDictionary);
		dashboardUpdater = new DashboardUpdater(collector, nameDictionary, configManager);
		poolVm = collector.getVm().getType() == VmType.POOL;
	}

	public synchronized void record(long time, VM vm, ProcessedTransaction current, ProcessedTransaction pending, Collection<? extends EndUserTransactionStats> results, long flushTime,
							   long fromTime, int transactionCount, NameDictionaryProvider nameDictionary) {
		maybeFlush(time, flushTime, fromTime, nameDictionary);
		mergeComponents(results);
		current.visit(currentMerger.start(current, currentTree));
		pending.visit(currentMerger.start(pending, pendingTree));

		if (poolVm) {
			vmTrackers.accept(vm.getId());
			if (!results.isEmpty()) {
				collectionTrackers.accept(vm.getId());
			}
			if (pending.getChildCount() > 0) {
				childTrackers.accept(vm.getId());
			}
		}
		vms.add(vm);
		totalValue += transactionCount;
		recordCount++;
		lastTime = flushTime;
		// Storing happens in this same call once the collector accepts the gathered VM and
		// identifier sets; otherwise the data waits for a later record, or for maybeFlush in the
		// next interval.
		if (collector.isSameContent(vms, identifiers)) {
			storeGroupData(time, nameDictionary, flushTime, fromTime);
		}
	}

	public synchronized void maybeFlush(long time, long flushTime, long fromTime,
			NameDictionaryProvider nameDictionary) {
		// times of the preceding recording interval
		long previousTime = time - 1;
		long previousFlushTime = flushTime - TransactionDataInterval.getRecordingInterval().getMillis();
		long previousFromTime = fromTime - TransactionDataInterval.getRecordingInterval().getNanos();
		// A non-zero lastTime that differs from flushTime means data from an earlier interval
		// never reached storage, so it is stored now under the previous interval's times. When
		// nothing has been gathered, the dashboard is updated with the trees as they stand since
		// the last reset and an average of 0.
		if (lastTime != 0 && lastTime != flushTime) {
			storeGroupData(previousTime, nameDictionary, previousFlushTime, previousFromTime);
		} else if (lastTime == 0) {
			collector.getDashboardUpdater().updateIfChanged(currentTree, pendingTree, previousFlushTime, previousFromTime, 0);
		}
		// Ensures each interval is marked flushed once even when no group data was stored for it;
		// before the first there is none, and its refresh would close a slot with this interval's counts.
		if (lastFlushTime != 0 && lastFlushTime < previousTime) {
			// With lastFlushTime 99 and time 101, interval 100 is marked. A later call with time
			// 101 then sees lastFlushTime 100, which is not below 100, so nothing is marked again.
			markFlushed(previousTime, previousFlushTime, previousFromTime);
		}
	}

	private void releaseCompletedListener(long time) {
		// The volatile field is read once into a local, so the null check and the call use the
		// same listener.
		CompletionListener listener = completionListener;
		if (listener != null) {
			if (listener.completed(time)) {
				completionListener = null;
			}
		}
	}

	/**
	 * Merges trees already built by a child collector. value and count are the child's raw totals,
	 * so the average computed here weights every original record, not each child equally.
	 */
	protected synchronized void recordTree(long time, VmIdentifier id, TransactionTree currentSource,
										   TransactionTree pendingSource, Collection<EndUserTransaction>
										   components, long flushTime, long fromTime, long value, int
										   count, NameDictionaryProvider nameDictionary) {
		maybeFlush(time, flushTime, fromTime, nameDictionary);
		mergeComponents(components);
		currentSource.visit(pendingMerger.start(currentSource, currentTree));
		pendingSource.visit(pendingMerger.start(pendingSource, pendingTree));
		identifiers.add(id);
		totalValue += value;
		recordCount += count;
		lastTime = flushTime;
		if (collector.isSameContent(vms, identifiers)) {
			storeGroupData(time, nameDictionary, flushTime, fromTime);
		}
	}

	private void mergeComponents(Collection<? extends EndUserTransactionStats> results) {
		// Each name maps to one merged EndUserTransaction, which also accumulates every input's
		// transaction count and duration.
		for (EndUserTransaction tx : (Collection<EndUserTransaction>) (Collection) results) {
			EndUserTransaction merger = componentsByName.computeIfAbsent(tx.getName(), name -> new EndUserTransaction
					(tx.getName()));
			merger.merge(tx);
			merger.addTransaction(tx.getTransactionCount(), tx.getTransactionDuration());
		}
	}

	@MethodNaming (naming = @NamePart (text = "store group data"))
	private void storeGroupData(long time, NameDictionaryProvider nameDictionary, long flushTime, long fromTime) {
		// Integer average of the count per record: for example, 30 over 4 records gives 7. It is 0
		// when nothing was recorded.
		int average = recordCount > 0 ? (int) (totalValue / recordCount) : 0;
		nameDictionary.recordGroup(currentTree, pendingTree, componentsByName.values(), collector.getVm(), lastTime,
				average, vmTrackers, childTrackers, collectionTrackers);
		nameDictionary.recordTimes(flushTime, fromTime, collector, currentTree, average);
		collector.getDashboardUpdater().updateIfChanged(currentTree, pendingTree, lastTime, fromTime, average);
		// The parent receives raw totals rather than the average and keeps summing them; the
		// parent call runs while this recorder's lock is still held.
		if (collector.getParent() != null) {
			collector.getParent().getTransactionRecorder().recordTree(time, collector.getVm().getUnqualifiedIdentifier(),
					currentTree, pendingTree, componentsByName.values(), lastTime, fromTime, totalValue, recordCount, nameDictionary);
		}

		// Marking comes before the reset. The reset replaces the trees with new instances instead
		// of clearing them, so the trees passed above are not altered by later records here.
		markFlushed(time, flushTime, fromTime);

		totalValue = 0;
		recordCount = 0;
		lastTime = 0;
		collectionTrackers.clear();
		childTrackers.clear();
		vmTrackers.clear();
		vms.clear();
		identifiers.clear();
		currentTree = new TransactionTree();
		pendingTree = new TransactionTree();
		componentsByName.clear();
	}

	private void markFlushed(long time, long flushTime, long fromTime) {
		// maybeFlush compares against this to find intervals that were never marked.
		lastFlushTime = time;
		// Only a collector without a parent refreshes slots and aggregates ranges.
		if (collector.getParent() == null) {
			// a two-minute slot closes with the recording interval that ends it, and its rows are stored then
			long slotEnd = flushTime + TransactionDataInterval.getRecordingInterval().getMillis();
			// With an interval of 10000 ms and a step of 120000 ms, flushTime 110000 gives slotEnd
			// 120000 and remainder 0, so the slot is refreshed and recorded. flushTime 100000
			// gives remainder 110000, so there is no refresh.
			if (Math.floorMod(slotEnd, SampleRate.DEFAULT.getStepMillis()) < TransactionDataInterval.getRecordingInterval().getMillis()) {
				collector.refresh(fromTime, flushTime, SampleRate.DEFAULT);
				collector.getStore().getTelemetryService().recordSlot(slotEnd);
			}
			collector.aggregateRange(flushTime, fromTime);
		}
		// The listener hears about every interval marked flushed, whether or not group data was
		// stored for it.
		releaseCompletedListener(time);
	}

	public DashboardUpdater getDashboardUpdater() {
		return dashboardUpdater;
	}

	public void setCompletionListener(CompletionListener listener) {
		this.completionListener = listener;
	}
}
