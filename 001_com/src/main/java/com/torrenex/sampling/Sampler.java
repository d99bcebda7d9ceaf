/*
 * Joins sampled call trees from different VMs and queues finished samples for writing to
 * SampleStore. recordBatch walks each record's tree. For each call site it either grafts an
 * already stored remote sample's tree under that node, or registers the node as pending on the
 * site's key and counts it as missing. storeTransaction keeps remote-type records by name to fill
 * pending nodes, which can complete waiting records, and queues all other records. A background
 * thread flushes the queue every half second and times out stale records. All maps and the queue
 * are guarded by this object's monitor.
 */
package com.torrenex.sampling;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.support.longs.StackSamples;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.result.SampleBatch;
import com.torrenex.agent.result.SampleRecord;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.server.Settings;
import com.torrenex.data.vmdata.VM;
import com.welneria.framework.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Singleton
public class Sampler implements Lifecycle {
	/**
	 * Caps the write queue; when it is full, storeTransaction drops the oldest queued sample to
	 * make room for a new one.
	 */
	private static final int MAX_UNSTORED_SAMPLES = Settings.getInt("maxUnstoredSamples", 500);

	
	/**
	 * A remote-type record kept by name so later call sites can attach its tree; storeTime is
	 * System.nanoTime and drives the 600-second expiry in flush.
	 */
	private static class StoredSample {
		SampleRecord transaction;
		long storeTime;
		private StoredSample(SampleRecord transaction, long storeTime) {
			this.transaction = transaction;
			this.storeTime = storeTime;
		}
	}

	/**
	 * A record still waiting on remote trees: the count falls by one each time a pending node gets
	 * its tree, and storeTime starts the 20-second timeout.
	 */
	private static class UnfinishedState {
		int missingRemoteTrees;
		final long storeTime;
		final VM vm;
		final VM otherVm;

		private UnfinishedState(int missingRemoteTrees, long storeTime, VM vm,
				VM otherVm) {
			this.missingRemoteTrees = missingRemoteTrees;
			this.storeTime = storeTime;
			this.vm = vm;
			this.otherVm = otherVm;
		}
		@Override
		public String toString() {
			return "UnfinishedState{" +
					"missingRemoteTrees=" + missingRemoteTrees +
					", storeTime=" + storeTime +
					'}';
		}
	}

	/**
	 * One write for SampleStore, held until flush hands it over outside the lock.
	 */
	private static class QueuedSample {
		final VM vm;
		final VM otherVm;
		final SampleRecord transaction;
		public QueuedSample(VM vm, VM otherVm, SampleRecord transaction) {
			super();
			this.vm = vm;
			this.otherVm = otherVm;
			this.transaction = transaction;
		}
	}

	/**
	 * A call-tree node inside a local record, waiting for the remote sample registered under its
	 * call-site key.
	 */
	private static class PendingSample {
		SampleRecord transaction;
		CallTreeNode tree;

		public PendingSample(SampleRecord transaction, CallTreeNode tree) {
			this.transaction = transaction;
			this.tree = tree;
		}
	}

	private class SamplingThread extends Thread {
		public SamplingThread() {
			super("sampling_handler");
		}
		@Override
		public void run() {
			// Leak checks run once at least 10 seconds have passed since the last one, which is
			// about every twentieth 500 ms pass.
			long lastLeakCheckTime = System.nanoTime();
			while (true) {
				try {
					Thread.sleep(500);
					long now = System.nanoTime();
					boolean checkLeakingSamples = TimeUnit.NANOSECONDS.toSeconds(now - lastLeakCheckTime) >= 10;
					if (checkLeakingSamples) {
						lastLeakCheckTime = now;
					}
					flush(checkLeakingSamples);
				} catch (InterruptedException ignored) {
					// An interrupt from stop() ends the thread after unfinished samples are stored
					// and the queue is flushed. Any other error is logged and the loop keeps running.
					synchronized (Sampler.this) {
						long now = System.nanoTime();
						// Iterates a copy because storeTransaction removes entries and can
						// recursively store other waiting records; the containsKey check skips
						// records a recursion already stored.
						for (Map.Entry<SampleRecord,UnfinishedState> entry : new HashMap<>(unfinished).entrySet()) {
							if (unfinished.containsKey(entry.getKey())) {
								storeTransaction(entry.getValue().vm, entry.getValue().otherVm, entry.getKey(), now);
							}
						}
					}
					flush(false);
					return;
				} catch (Throwable e) {
					AgentContext.LOG.error("error", e);
				}
			}
		}
	}

	@Inject
	AgentContext context;
	@Inject
	SampleStore writer;

	@Inject @Named("integrationTest")
	boolean integrationTest;

	private Map<String,StoredSample> storedSamples = new HashMap<>();
	/**
	 * A list per key because several nodes can wait on the same key.
	 */
	private Map<String,List<PendingSample>> pendingByKey = new HashMap<>();
	private Map<SampleRecord,UnfinishedState> unfinished = new HashMap<>();
	private List<QueuedSample> queued = new ArrayList<>();
	/**
	 * Used only to build the .remote_vm identity node that attachRemoteTree looks up.
	 */
	private CallTreeNode nodeFactory = new CallTreeNode();
	private SamplingThread samplingThread;

	public Sampler() {
	}


	@Override
	public void postConstruct() {
		// No thread is started in integration tests, so flush is never run, and stop returns
		// without doing anything.
		if (integrationTest) {
			return;
		}
		samplingThread = new SamplingThread();
		samplingThread.start();
	}

	private void flush(boolean checkSamplesForLeaks) {
		List<QueuedSample> toFlush;
		synchronized (this) {
			if (checkSamplesForLeaks) {
				long now = System.nanoTime();
				Map<SampleRecord,UnfinishedState> timeouts = new HashMap<>();
				for (Map.Entry<SampleRecord,UnfinishedState> entry : unfinished.entrySet()) {
					// Integer seconds, so a record times out only after 21 whole seconds, since an
					// age of 20 still fails the test.
					long age = (now - entry.getValue().storeTime) / 1000 / 1000 / 1000;		// secs
					if (age > 20) {
						timeouts.put(entry.getKey(),entry.getValue());
					}
				}
				// store timed out samples without their missing remote trees
				for (Map.Entry<SampleRecord,UnfinishedState> entry : timeouts.entrySet()) {
					UnfinishedState state = entry.getValue();
					storeTransaction(state.vm,state.otherVm, entry.getKey(),now);
				}
				// Drops the timed-out records' pending nodes so a remote sample arriving later is
				// not grafted into a record that is already queued.
				for (Iterator<List<PendingSample>> it = pendingByKey.values().iterator();it.hasNext();) {
					List<PendingSample> l = it.next();
					l.removeIf(ss -> timeouts.containsKey(ss.transaction));
					if (l.size() == 0) {
						it.remove();
					}
				}
				// Remote samples stay available to late call sites until their age exceeds 600
				// whole seconds.
				storedSamples.values().removeIf(ss -> {
					long age = (now - ss.storeTime) / 1000 / 1000 /1000;	// secs
					return age > 600;
				});
			}
			// Swaps the queue out under the lock; records queued after this point wait for the
			// next pass.
			toFlush = new ArrayList<>(queued);
			queued.clear();
		}

		// write the samples outside the lock so other threads are not blocked
		for (QueuedSample qs : toFlush) {
			writer.storeSample(qs.vm, qs.otherVm, qs.transaction);
		}
	}

	/**
	 * batchStartNanos in base 36 prefixes every call-site key in the batch, so only remote samples
	 * stored under that prefix can match; for example, 36 gives the prefix "10".
	 */
	public synchronized void recordBatch(final SampleBatch batch, final VM vm, VM otherVm, final long batchStartNanos) {
		long now = System.currentTimeMillis();
		final String prefix = Long.toString(batchStartNanos, 36);

		for (final SampleRecord t : batch.getSamples()) {
			// Turns the nanosecond start into wall-clock milliseconds relative to the batch
			// timestamp: a record that began 2,000,000,000 ns before it gets now minus 2000 ms.
			t.setStartTime(now - ((batch.getTimestampNanos() - t.getStartTime()) / 1000 / 1000));
			t.setVmName(vm.getType() == VmType.POOLED ? NameDictionaryProvider.getPooledVmName(vm):vm.getDisplayHierarchyPath());
			final CallTreeNode tree = t.getMetrics();
			final List<TreeLink> links = new ArrayList<>();
			// A one-element array because the anonymous visitor cannot assign to a captured local.
			final int[] missing = new int[1];

			final SampleRecord record = t;
			tree.visit(new TreeNode.NodeVisitor() {
				public boolean collectSamples(CallTreeNode node) throws Exception {
					StackSamples callSites = node.getCallSites();
					for (int i = 0; i < callSites.size(); i++) {
						final long site = callSites.get(i);
						String key = CallTreeNode.toLabelKey(prefix, site);
						StoredSample samplingTransaction = storedSamples.get(key);
						if (samplingTransaction != null) {
							// Grafts are collected and applied after the walk, because
							// attachRemoteTree adds children to the tree being visited.
							links.add(new TreeLink(record, node, samplingTransaction.transaction));
						} else {
							// Every unmatched site adds one pending entry and one to the missing
							// count, even when two sites share a key.
							pendingByKey.computeIfAbsent(key, k -> new ArrayList<>(3)).add(new PendingSample(record,node));
							missing[0]++;
						}
					}
					return true;
				}
				public void leaveNode(CallTreeNode node) throws Exception {}

				@Override
				public void postVisit(TreeNode node) throws Exception {
					leaveNode((CallTreeNode) node);
				}

				@Override
				public boolean preVisit(TreeNode node) throws Exception {
					return collectSamples((CallTreeNode) node);
				}
			});
			for (TreeLink tl : links) {
				attachRemoteTree(tl.transaction,tl.tree,tl.remoteTransaction);
			}
			// A record with no call sites, or with all of them matched, is stored at once.
			if (missing[0] == 0) {
				storeTransaction(vm,otherVm,record,System.nanoTime());
			} else {
				unfinished.put(record,new UnfinishedState(missing[0],System.nanoTime(),vm, otherVm));
			}
		}
	}

	private static class TreeLink {
		SampleRecord transaction;
		CallTreeNode tree;
		SampleRecord remoteTransaction;
		public TreeLink(SampleRecord transaction, CallTreeNode tree, SampleRecord remoteTransaction) {
			super();
			this.transaction = transaction;
			this.tree = tree;
			this.remoteTransaction = remoteTransaction;
		}
	}

	/**
	 * Every caller holds the monitor. Removing the record from unfinished first stops it from
	 * being counted down again after it has been stored.
	 */
	private void storeTransaction(VM vm, VM otherVm, SampleRecord transaction,long now) {
		unfinished.remove(transaction);
		// Remote-type records are not written. Each pending node gets this tree, and a waiting
		// record whose count reaches zero is stored recursively, which can release records that
		// wait on it.
		if (transaction.getIndex() == TransactionType.SAMPLE_REMOTE.getId()) {
			List<PendingSample> list = pendingByKey.remove(transaction.getTransactionName());
			if (list != null) {
				for (PendingSample pending : list) {
					attachRemoteTree(pending.transaction,pending.tree,transaction);
					UnfinishedState otherUnfinishedState = unfinished.get(pending.transaction);
					if (otherUnfinishedState != null) {
						otherUnfinishedState.missingRemoteTrees--;
						if (otherUnfinishedState.missingRemoteTrees == 0) {
							storeTransaction(otherUnfinishedState.vm, otherUnfinishedState.otherVm,pending.transaction, now);
						}
					}
				}
			}
			// Kept after its pending nodes are served, so call sites in later batches with the
			// same key still find it.
			storedSamples.put(transaction.getTransactionName(),new StoredSample(transaction,now));
		} else {
			// With the default cap of 500, the 501st queued sample pushes out the first.
			if (queued.size() >= MAX_UNSTORED_SAMPLES) {
				queued.remove(0);
			}
			queued.add(new QueuedSample(vm,otherVm,transaction));
		}
	}



	/**
	 * Adds a remote tree into an existing subtree by summing times. current starts at the target
	 * node, and the remote root's time goes onto the target itself. Each other node is matched to,
	 * or created as, a child of current before its time is added.
	 */
	private static class TreeMerger implements TreeNode.NodeVisitor {
		private CallTreeNode current;

		private TreeMerger(CallTreeNode root, CallTreeNode tree) {
			this.current = root;
			this.root = tree;
		}

		public boolean enterNode(CallTreeNode node) throws Exception {
			if (node != root) {
				current = (CallTreeNode) current.getOrCreateChild(node);
			}
			current.addTime(node.getTime());
			return true;
		}

		public void exitNode(CallTreeNode node) {
			// Climbs back up after a child's subtree so that siblings merge under the same parent.
			if (node != root) {
				current = (CallTreeNode) current.getParent();
			}
		}

		private CallTreeNode root;

		@Override
		public void postVisit(TreeNode node) throws Exception {
			exitNode((CallTreeNode) node);
		}

		@Override
		public boolean preVisit(TreeNode node) throws Exception {
			return enterNode((CallTreeNode) node);
		}
	}

	private void attachRemoteTree(SampleRecord original,
			CallTreeNode originalTree, SampleRecord remote) {
		// One .remote_vm child per remote VM name under the call-site node, so samples from the
		// same VM share it.
		CallTreeNode vmNode = (CallTreeNode) originalTree
				.getOrCreateChild(nodeFactory.withIdentity(".remote_vm", remote.getVmName(), 0));
		// A fresh node takes the remote children through mergeChildren; a node already filled by
		// an earlier sample is merged with TreeMerger so the times add up.
		if (vmNode.getChildCount() == 0) {
			vmNode.mergeChildren(remote.getMetrics());
		} else {
			remote.getMetrics().visit(new TreeMerger(vmNode, remote.getMetrics()));
		}
		// transfer payloads
		for (Payload v : remote.getPayloads(null)) {
			original.addPayload(v, remote.getVmName());
		}

	}

	/**
	 * Waits at most 10 seconds for the thread to store waiting records and write the queue, and
	 * returns even if the thread is still running.
	 */
	public void stop() {
		if (samplingThread == null) {
			return;
		}
		AgentContext.LOG.info("closing sampler");
		samplingThread.interrupt();
		try {
			samplingThread.join(10000);
		} catch (InterruptedException e) {
			AgentContext.LOG.error("waiting for sampler thread", e);
		}
		AgentContext.LOG.info("sampler closed");
	}


}
