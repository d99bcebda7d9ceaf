/*
 * Reduces data fetched from an agent for a cursor to one number for a single matching entry. Each
 * subclass decides the match key (a TransactionInfo or a description string), how the data is
 * fetched from the AgentService, and which property of an entry is compared. The shared
 * selectValue then picks the count or the time. aggregate returns null when nothing was fetched or
 * the data covers none of the interval, and for average types it divides the time by the count.
 */
package com.torrenex.auth;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.remote.api.AgentService;

import java.rmi.RemoteException;

/**
 * value is the match key and is compared with value.equals, so it must be non-null whenever any
 * entry is examined.
 */
public abstract class TransactionValueAggregator<T> {
		protected final T value;

		public TransactionValueAggregator(T value) {
			super();
			this.value = value;
		}
		public abstract Long aggregate(AgentService vm, TransactionCursor cursor, 
				TransactionTreeValueType valueType) throws RemoteException;
		/**
		 * AVERAGE also yields the raw time, because the division by count happens in aggregate.
		 * Example: count 4 and time 200 give 4 for COUNT and 200 for TOTAL or AVERAGE. Any other
		 * type throws a RuntimeException naming it.
		 */
		protected long selectValue(long count, long time, TransactionTreeValueType valueType) {
			switch (valueType) {
			case COUNT: return count;
			case TOTAL: return time;
			case AVERAGE: return time;
			default: throw new RuntimeException(valueType.toString());
			}
		}
	/**
	 * Matches children by their tree identifier and fetches with getTransactionTree(cursor, true,
	 * false) instead of the inherited true, true.
	 */
	public static class IdentifierAggregator extends InfoAggregator {
		public IdentifierAggregator(TransactionTreeIdentifier id) {
			super(id);
		}
		@Override
		protected TransactionTreeData fetchTreeData(
				AgentService vm, TransactionCursor cursor) throws RemoteException {
			return vm.getTransactionTree(cursor, true, false);
		}
		@Override
		protected TransactionInfo getInfo(TransactionTree tree) {
			return tree.getTreeIdentifier();
		}
	}

	/**
	 * Still matches on transaction info but fetches the tree through getTransactionTreeSimple.
	 */
	public static class CountedInfoAggregator extends InfoAggregator {
		public CountedInfoAggregator(TransactionInfo info) {
			super(info);
		}
		@Override
		protected TransactionTreeData fetchTreeData(
				AgentService vm, TransactionCursor cursor) throws RemoteException {
			return vm.getTransactionTreeSimple(cursor, true);
		}
	}
	public static class InfoAggregator extends TransactionValueAggregator<TransactionInfo> {
		public InfoAggregator(TransactionInfo info) {
			super(info);
		}
		@Override
		public Long aggregate(AgentService vm, TransactionCursor cursor, 
				TransactionTreeValueType valueType) throws RemoteException {
			final TransactionTreeData treeData = fetchTreeData(vm, cursor);
			// A zero max interval percentage counts as no data, so the caller gets null rather
			// than 0.
			if (treeData == null || treeData.getMaxIntervalPercentage() == 0) {
				return null;
			}
			TransactionTree tree = treeData.getTransactionTree();
			// Makes two passes over the children, one for the requested type and one for the
			// count. Example for AVERAGE: time 900 and count 3 give 300. A count of 0 is raised to
			// 1, so with no match the result is 0 and not a division error.
			long sum = sumValue(tree, valueType);
			long count = sumValue(tree, TransactionTreeValueType.COUNT);
			return valueType.isAverage()
					? sum / Math.max(1, count) 
					: sum;
		}
		protected TransactionTreeData fetchTreeData(AgentService vm, 
				TransactionCursor cursor) throws RemoteException {
			return vm.getTransactionTree(cursor, true, true);
		}
		/**
		 * Searches only the direct children of the root, and the first equal one wins. Deeper
		 * nodes are never visited, and a null tree or no match gives 0.
		 */
		private long sumValue(TransactionTree tree, TransactionTreeValueType valueType) {
			if (tree != null) {
				for (TransactionTree subTree : tree.<TransactionTree>children()) {
					if (value.equals(getInfo(subTree))) {
						return selectValue(subTree.getCount(), subTree.getTime(), valueType);
					}
				}
			}
			return 0;
		}
		protected TransactionInfo getInfo(TransactionTree tree) {
			return tree.getTransactionInfo();
		}
	}
	/**
	 * maxDepth is passed unchanged to getProbeHotspots.
	 */
	public static class HotspotAggregator extends TransactionValueAggregator<String> {
		private final int maxDepth;

		public HotspotAggregator(String value, int maxDepth) {
			super(value);
			this.maxDepth = maxDepth;
		}
		@Override
		public Long aggregate(AgentService vm, TransactionCursor cursor, 
				TransactionTreeValueType valueType) throws RemoteException {
			final ProbeHotspots probeHotspots = vm.getProbeHotspots(cursor, true, maxDepth);
			if (probeHotspots == null || probeHotspots.getMaxIntervalPercentage() == 0) {
				return null;
			}
			long sum = sumHotspot(probeHotspots, valueType, value);
			long count = sumHotspot(probeHotspots, TransactionTreeValueType.COUNT, value);
			return valueType.isAverage()
					? sum / Math.max(1, count) 
					: sum;
		}
			private long sumHotspot(ProbeHotspots probeHotspots, TransactionTreeValueType valueType,
					String value) {
				// An entry matches if either its short or its full description equals value. The
				// first match decides, and no match gives 0.
				for (ProbeHotspots.PrimaryEntry e : probeHotspots.getEntries()) {
					if (value.equals(e.getDescription()) || value.equals(e.getFullDescription())) {
						return selectValue(e.getCount(), e.getTime(), valueType);
					}
				}
				return 0;
			}
	}
}
