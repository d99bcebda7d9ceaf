/*
 * Builds time-window cursors over stored transaction data, moves them across stored time points,
 * and turns a cursor into tree, hotspot and info views. Every time lookup goes through the
 * injected dictionary's findTime with a "MIN" or "MAX" mode over a bounded range, and a null
 * result is treated as no stored data there. queryTransactionCursor computes the "latest" cursor,
 * which queryTransactions, refineTransactions and getNextTransactions use as a baseline or
 * fallback. In development mode, data older than one day is marked DEV_MODE instead of usable. The
 * view methods all pass through buildResult, which reads transactions into a TransactionTree
 * through a visitor, reshapes it by cursor kind and wraps it in a TransactionViewBuilder.
 */
package com.torrenex.transaction.cursor;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.b.cursor.Availability;
import com.torrenex.b.cursor.CallSiteCursor;
import com.torrenex.b.cursor.CallSiteStats;
import com.torrenex.b.cursor.GroupCursor;
import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;
import com.torrenex.license.LicenseManager;
import com.torrenex.util.Direction;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.sampling.NameDictionaryProvider;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link TransactionCursorProvider} builds transaction cursors and supports enumerating them.
 * 
 */
@Singleton
public class TransactionCursorProvider implements TransactionQueryService {
	/**
	 * Supplies the default VM when callers pass null, and resolves VM ids and call site ids to VMs
	 * while trees are built.
	 */
	@Inject
	AgentContext vmRegistry;
	/**
	 * Backs every time lookup and every transaction read; findTime takes a mode, a from/to range,
	 * the stored interval, the data type and the VM.
	 */
	@Inject
	NameDictionaryProvider transactionQuery;
	/**
	 * Only isDevelopmentMode is consulted, and it turns on the one-day age limit throughout.
	 */
	@Inject
	LicenseManager settings;

	@Override
	public TransactionCursor queryTransactions(VM vm, TransactionTreeInterval interval, TransactionDataType type, long time,
			TimeRequirement requirement) {
		if (vm == null) {
			vm = vmRegistry.getDefaultVm();
		}

		// Built first because the DAY shortcut and the nearest-data branch may return it
		// unchanged.
		TransactionCursorImpl defaultCursor = (TransactionCursorImpl) queryTransactionCursor(vm, interval, type);
		TransactionDataInterval largeInterval = TransactionDataInterval.getUsedIntervals(interval, vm.isGroupNode(), false)
				.getLargeInterval();

		// In development mode, day-granularity data is never looked up; the latest cursor is
		// returned marked DEV_MODE.
		if (largeInterval == TransactionDataInterval.DAY && settings.isDevelopmentMode()) {
			defaultCursor.setAvailability(Availability.DEV_MODE);
			return defaultCursor;
		}
		long startTime = largeInterval.getFloorStartTime(time);
		TransactionCursorImpl cursor;
		if (requirement == TimeRequirement.START_TIME) {
			cursor = newCursor(vm, interval, type, startTime);
			// Windows starting more than a day ago are not verified; they get start 0 and
			// DEV_MODE.
			if (settings.isDevelopmentMode() && System.currentTimeMillis() - startTime > LicenseManager.ONE_DAY_MILLIS) {
				cursor.setAvailability(Availability.DEV_MODE);
				cursor.setStartTime(0);
			} else {
				verifyEarlierData(cursor, largeInterval);
			}
		} else if (requirement == TimeRequirement.INCLUDED) {
			// Accepted only if that window still reaches the requested time: with a stored start
			// of 1000, an extent of 600 and a time of 1500, 1600 >= 1500 passes; a time of 1700
			// fails and yields an unavailable cursor at 0.
			Long removeWithoutEndUser = transactionQuery.findTime("MAX", 0L, time, largeInterval, type, vm);
			if (removeWithoutEndUser != null && removeWithoutEndUser + interval.getTimeExtent() >= time) {
				cursor = newCursor(vm, interval, type, removeWithoutEndUser);
				if (settings.isDevelopmentMode() && System.currentTimeMillis() - removeWithoutEndUser > LicenseManager.ONE_DAY_MILLIS) {
					cursor.setAvailability(Availability.DEV_MODE);
					cursor.setStartTime(0);
				}
			} else {
				cursor = newCursor(vm, interval, type, 0);
				cursor.setAvailability(Availability.FALSE);
			}
		} else {
			// data nearest to the requested time
			NearestResult nearest = findNearestData(vm, largeInterval, type, startTime);
			if (nearest.nearestTime == null) {
				// tooOld is only set in development mode, when a candidate was dropped for age, so
				// the caller learns that data existed but is too old.
				if (nearest.tooOld) {
					defaultCursor.setAvailability(Availability.DEV_MODE);
				}
				cursor = defaultCursor;
			} else {
				long defaultDistance = timeDistance(defaultCursor.getStartTime(), startTime);
				long nearestDistance = timeDistance(nearest.nearestTime, startTime);
				// The comparison is strict, so on equal distances the stored nearest time wins
				// over the latest cursor.
				if (defaultDistance < nearestDistance) {
					cursor = defaultCursor;
				} else {
					cursor = newCursor(vm, interval, type, nearest.nearestTime);
				}
			}
		}
		return cursor;
	}

	/**
	 * Creates a new instance of {@link TransactionCursorImpl}
	 * 
	 * @return a new instance of {@link TransactionCursorImpl}
	 */
	private static TransactionCursorImpl newCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type, long startTime) {
		TransactionCursorImpl cursor = new TransactionCursorImpl();
		cursor.setDataType(type);
		cursor.setVm(vm);
		cursor.setExplicit(vm.isGroupNode());
		cursor.setInterval(interval);
		cursor.setStartTime(startTime);
		return cursor;
	}

	/**
	 * Absolute difference of two times, e.g. (5, 8) and (8, 5) both give 3.
	 */
	private static long timeDistance(long time, long origTime) {
		return time > origTime ? time - origTime : origTime - time;
	}

	/**
	 * Searches for any stored record in [start, start + extent - 1]; the -1 keeps the first record
	 * of the following window out. It can only downgrade availability to FALSE and never marks the
	 * cursor available.
	 */
	private void verifyEarlierData(TransactionCursorImpl cursor, TransactionDataInterval interval) {
		long toTime = cursor.getStartTime() + cursor.getInterval().getTimeExtent() - 1;
		Long earlierExists = transactionQuery.findTime("MIN", cursor.getStartTime(), toTime, interval,
				cursor.getDataType(), cursor.getVm());
		if (earlierExists == null) {
			cursor.setAvailability(Availability.FALSE);
		}
	}

	private NearestResult findNearestData(VM vm, TransactionDataInterval interval, TransactionDataType type, long startTime) {
		NearestResult result = new NearestResult();
		Long nearestEarlier;
		Long nearestLater;
		long now = System.currentTimeMillis();
		// Two probes: the last stored start in [0, startTime] and the first in [startTime, now].
		nearestEarlier = transactionQuery.findTime("MAX", 0L, startTime, interval, type, vm);
		nearestLater = transactionQuery.findTime("MIN", startTime, now, interval, type, vm);

		// Age filtering happens before the choice, so a too-old candidate on one side lets the
		// other side win.
		if (settings.isDevelopmentMode()) {
			nearestEarlier = discardIfTooOld(result, now, nearestEarlier);
			nearestLater = discardIfTooOld(result, now, nearestLater);
		}

		if (nearestEarlier == null && nearestLater == null) {
			result.nearestTime = null;
		} else if (nearestEarlier == null) {
			result.nearestTime = nearestLater;
		} else if (nearestLater == null) {
			result.nearestTime = nearestEarlier;
		} else if (startTime - nearestEarlier < nearestLater - startTime) {
			result.nearestTime = nearestEarlier;
		} else {
			result.nearestTime = nearestLater;
		}
		return result;
	}

	/**
	 * Used for both the earlier and the later candidate despite the parameter name; it returns
	 * null and flags the result when the time is over a day before now.
	 */
	private static Long discardIfTooOld(NearestResult result, long now, Long nearestEarlier) {
		if (nearestEarlier != null && now - nearestEarlier > LicenseManager.ONE_DAY_MILLIS) {
			result.tooOld = true;
			nearestEarlier = null;
		}
		return nearestEarlier;
	}

	/**
	 * nearestTime is null when no candidate survives; tooOld can be true even with a nearestTime,
	 * when only one side was dropped.
	 */
	private static class NearestResult {
		Long nearestTime;
		boolean tooOld;
	}

	@Override
	public TransactionCursor queryTransactionCursor(VM vm, TransactionTreeInterval interval, TransactionDataType type) {
		if (vm == null) {
			vm = vmRegistry.getDefaultVm();
		}

		TransactionCursorImpl cursor = new TransactionCursorImpl();
		cursor.setVm(vm);
		cursor.setExplicit(vm.isGroupNode());
		cursor.setInterval(interval);
		cursor.setDataType(type);
		initLatest(cursor);
		return cursor;
	}

	/**
	 * Aligns the window to end with the last stored bucket of the smallest interval. With an
	 * extent of 60, a smallest interval of 10 and a last stored start of 1000, the start becomes
	 * 950, so the window [950, 1010) ends with the bucket [1000, 1010).
	 */
	private void initLatest(TransactionCursorImpl cursor) {
		cursor.setLatest(true);
		long now = System.currentTimeMillis();
		TransactionTreeInterval interval = cursor.getInterval();
		TransactionDataInterval smallestInterval = TransactionDataInterval.getUsedIntervals(interval, cursor.getVm().isGroupNode(), true)
				.getSmallestInterval();
		// Uses the data type's current check type, not the cursor's type itself, to find the most
		// recent data.
		Long lastTime = transactionQuery.findTime("MAX", 0L, System.currentTimeMillis(), smallestInterval, cursor
				.getDataType().getCurrentCheckType(), cursor.getVm());
		if (lastTime != null) {
			cursor.setStartTime(lastTime - interval.getTimeExtent() + smallestInterval.getMillis());
		} else {
			cursor.setAvailability(Availability.FALSE);
		}
		long timeExtent = interval.getTimeExtent();
		// Staleness guard: if the window starts more than 3 extents (MINUTE) or 2 extents (other
		// intervals) before now, the cursor is moved to cover the last extent before now and
		// marked unavailable.
		if (cursor.getStartTime() + (interval == TransactionTreeInterval.MINUTE ? 3 : 2) * timeExtent < now) {
			cursor.setStartTime(now - timeExtent);
			cursor.setAvailability(Availability.FALSE);
		}
	}

	/**
	 * Accepts a cursor and returns another one on the same data type but possibly a different interval, vm or start time.
	 */
	@Override
	public TransactionCursor refineTransactions(TransactionCursor tCursor, VM vm, TransactionTreeInterval interval) {
		TransactionCursorImpl cursor = (TransactionCursorImpl) tCursor;
		if (vm == null) {
			vm = vmRegistry.getDefaultVm();
		}
		TransactionCursorImpl defaultCursor = (TransactionCursorImpl) queryTransactionCursor(vm, interval, cursor.getDataType());
		boolean developmentMode = settings.isDevelopmentMode();
		if (cursor.isLatest()) {
			return defaultCursor;
		}
		TransactionCursorImpl copy = cursor.copy();
		long startTime = cursor.getStartTime();
		if (interval != cursor.getInterval()) {
			// Narrowing keeps the window's end: an old extent of 60, a new extent of 10 and a
			// start of 100 give 150, so [150, 160) ends where [100, 160) did. Widening floors the
			// start to the new interval.
			if (interval.getTimeExtent() < cursor.getInterval().getTimeExtent()) {
				startTime += cursor.getInterval().getTimeExtent() - interval.getTimeExtent();
			} else {
				startTime = interval.getFloorStartTime(startTime);
			}
			TransactionDataInterval largeInterval = TransactionDataInterval.getUsedIntervals(interval, vm.isGroupNode(), false)
					.getLargeInterval();
			// When stored buckets match the requested interval, the start snaps to the nearest
			// stored start, but only when it is closer than half an extent: with an extent of 60,
			// a distance of 29 snaps, 30 does not.
			if (largeInterval.isSameLength(interval)) {
				copy.setAvailability(Availability.FALSE);
				NearestResult nearestResult = findNearestData(vm, largeInterval, copy.getDataType(), startTime);
				if (nearestResult.nearestTime != null) {
					long distance = nearestResult.nearestTime > startTime ? nearestResult.nearestTime - startTime : startTime
							- nearestResult.nearestTime;
					if (distance < interval.getTimeExtent() / 2) {
						startTime = nearestResult.nearestTime;
						copy.setAvailability(Availability.TRUE);
					}
				}
				// DEV_MODE only replaces an unusable result; a successful snap stays TRUE.
				if (nearestResult.tooOld && !copy.getAvailability().isUsable()) {
					copy.setAvailability(Availability.DEV_MODE);
				}
			} else {
				// data available in the new interval?
				if (transactionQuery.findTime("MIN", startTime, startTime + interval.getTimeExtent(),
						largeInterval, copy.getDataType(), vm) != null) {
					copy.setAvailability(Availability.TRUE);
				} else {
					copy.setAvailability(Availability.FALSE);
				}
			}
			// A window at or after the latest one collapses to the latest cursor.
			if (startTime >= defaultCursor.getStartTime()) {
				return defaultCursor;
			}
			// When nothing usable was found and the original cursor already started at or after
			// the latest one, the latest cursor is returned instead.
			if (!copy.getAvailability().isUsable() && defaultCursor.getStartTime() <= cursor.getStartTime()) {
				return defaultCursor;
			}
			if (developmentMode && largeInterval == TransactionDataInterval.DAY) {
				copy.setAvailability(Availability.DEV_MODE);
			}
		}

		// This age check also runs when the interval is unchanged.
		if (developmentMode && System.currentTimeMillis() - startTime > LicenseManager.ONE_DAY_MILLIS) {
			copy.setAvailability(Availability.DEV_MODE);
		}

		copy.setStartTime(startTime);
		copy.setVm(vm);
		copy.setExplicit(vm.isGroupNode());
		copy.setInterval(interval);
		return copy;
	}

	private long findNextDataTime(long nextMinStartTime, VM vm, TransactionDataInterval interval,
			TransactionDataType type) {
		Long nextStartTime = transactionQuery.findTime("MIN", nextMinStartTime, System.currentTimeMillis(), interval,
				type, vm);
		// Long.MAX_VALUE stands for no later data, which getNextTransactions tests for.
		return nextStartTime != null ? nextStartTime : Long.MAX_VALUE;
	}

	/**
	 * Returns a new cursor starting at the next data. The passed cursor must have a VM and no filter.
	 * 
	 */
	@Override
	public TransactionCursor getNextTransactions(TransactionCursor tCursor) {
		TransactionCursorImpl cursor = (TransactionCursorImpl) tCursor;
		// Filtered cursors and cursors without a VM are rejected.
		if (cursor.getFilterType() != TransactionCursor.FilterType.NONE || cursor.getVm() == null) {
			throw new IllegalArgumentException();
		}
		TransactionCursorImpl defaultCursor = (TransactionCursorImpl) queryTransactionCursor(cursor.getVm(), cursor.getInterval(), cursor.getDataType());
		if (cursor.isLatest()) {
			return defaultCursor;
		}
		TransactionDataInterval largeInterval = TransactionDataInterval.getUsedIntervals(cursor.getInterval(),
				cursor.getVm().isGroupNode(), false).getLargeInterval();
		long foundTime;
		if (largeInterval.isSameLength(cursor.getInterval())) {
			foundTime = findNextDataTime(cursor.getStartTime() + 1, cursor.getVm(), largeInterval, cursor.getDataType());
		} else {
			foundTime = findNextDataTime(cursor.getInterval().getNextStartTime(cursor.getStartTime()), cursor.getVm(),
					largeInterval, cursor.getDataType());
			foundTime = cursor.getInterval().getFloorStartTime(foundTime);
		}
		// 0 can come from flooring and is treated like a miss.
		if (foundTime == 0 || foundTime == Long.MAX_VALUE || foundTime >= defaultCursor.getStartTime()) {
			return defaultCursor.computeGap(Direction.NEXT, cursor);
		}
		TransactionCursorImpl copy = cursor.copy();
		copy.setLatest(false);
		copy.setAvailability(Availability.TRUE);
		copy.setStartTime(foundTime);
		return copy.computeGap(Direction.NEXT, cursor);
	}

	private long findPreviousDataTime(long nextMaxStartTime, VM vm, TransactionDataInterval interval,
			TransactionDataType type) {
		Long previousStartTime = transactionQuery.findTime("MAX", 0L, nextMaxStartTime, interval, type, vm);
		// 0 stands for no earlier data; getPreviousTransactions then leaves the copy at start 0
		// with FALSE.
		return previousStartTime != null ? previousStartTime : 0;
	}

	/**
	 * Returns a new cursor starting at the previous data. The passed cursor must have a VM and no filter.
	 * 
	 */
	@Override
	public TransactionCursor getPreviousTransactions(TransactionCursor tCursor) {
		TransactionCursorImpl cursor = (TransactionCursorImpl) tCursor;
		if (cursor.getFilterType() != TransactionCursor.FilterType.NONE || cursor.getVm() == null) {
			throw new IllegalArgumentException();
		}
		TransactionDataInterval largeInterval = TransactionDataInterval.getUsedIntervals(cursor.getInterval(),
				cursor.getVm().isGroupNode(), false).getLargeInterval();
		long foundTime;
		if (largeInterval.isSameLength(cursor.getInterval())) {
			// start - 1 makes the search strictly earlier than the current window.
			foundTime = findPreviousDataTime(cursor.getStartTime() - 1, cursor.getVm(), largeInterval, cursor.getDataType());
		} else {
			long intervalStartTime;
			if (cursor.isLatest()) {
				intervalStartTime = cursor.getInterval().getFloorStartTime(cursor.getStartTime());
				if (intervalStartTime == cursor.getStartTime()) {
					intervalStartTime = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
				}
			} else {
				intervalStartTime = cursor.getInterval().getPreviousStartTime(cursor.getStartTime());
			}
			// The search ends at the last instant of the chosen interval, and the hit is floored
			// to that interval's start.
			foundTime = findPreviousDataTime(intervalStartTime + cursor.getInterval().getTimeExtent() - 1, cursor.getVm(),
					largeInterval, cursor.getDataType());
			foundTime = cursor.getInterval().getFloorStartTime(foundTime);
		}
		TransactionCursorImpl copy = cursor.copy();
		copy.setStartTime(foundTime);
		copy.setAvailability(Availability.FALSE);
		if (foundTime != 0) {
			if (settings.isDevelopmentMode() && System.currentTimeMillis() - foundTime > LicenseManager.ONE_DAY_MILLIS) {
				copy.setAvailability(Availability.DEV_MODE);
			} else {
				copy.setAvailability(Availability.TRUE);
			}
		}
		copy.setLatest(false);
		return copy.computeGap(Direction.PREVIOUS, cursor);
	}

	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor tCursor, boolean includeSiteless, boolean removeEjbOverhead) {
		// Tree views and transaction infos keep empty nodes (keepEmpty true); hotspots and
		// transaction data drop them.
		TransactionViewBuilder buildResult = buildResult(tCursor, true);
		return buildResult.buildTreeData(includeSiteless, removeEjbOverhead);
	}

	@Override
	public TransactionTreeData getTransactionTreeFlat(TransactionCursor tCursor, boolean includeSiteless,
			boolean removeEjbOverhead) {
		TransactionViewBuilder buildResult = buildResult(tCursor, true);
		return buildResult.buildInherentTree(includeSiteless, removeEjbOverhead);
	}

	@Override
	public ProbeHotspots getProbeHotspots(TransactionCursor tCursor, boolean removeEjbOverhead, int count) {
		TransactionViewBuilder buildResult = buildResult(tCursor, false);
		return buildResult.getHotspots(count, false, removeEjbOverhead);
	}

	/**
	 * Returns the transaction data for the given cursor.
	 * 
	 */
	public TransactionData getTransactionData(TransactionCursorImpl cursor, boolean removeEjbOverhead, boolean countSql, int maxNodes, String separator) {
		TransactionViewBuilder buildResult = buildResult(cursor, false);
		return buildResult.getTransactionData(maxNodes, separator, removeEjbOverhead, countSql);
	}

	@Override
	public Set<TransactionInfo> getTransactionInfos(TransactionCursor tCursor) {
		TransactionViewBuilder buildResult = buildResult(tCursor, true);
		return buildResult.getLocalTransactions();
	}

	@Override
	public void setCapturing(boolean turnedOn) {
		transactionQuery.setCapturing(turnedOn);
	}

	@Override
	public EnumSet<CapType> getCapTypes() {
		return transactionQuery.getCapTypes();
	}
	
	/**
	 * A null or unusable cursor gets an empty builder on a blank cursor. Group cursors first
	 * gather their call sites. The cursor kinds are then checked in order: mapped, call-site, then
	 * plain VM.
	 */
	private TransactionViewBuilder buildResult(TransactionCursor tCursor, boolean keepEmpty) {
		TransactionCursorImpl cursor = (TransactionCursorImpl) tCursor;
		TransactionTree tree = new TransactionTree();
		if (cursor == null || !cursor.getAvailability().isUsable()) {
			return new TransactionViewBuilder(new TransactionCursorImpl(), tree, new long[0], null, null);
		}
		if (cursor instanceof GroupCursor) {
			GroupCursor groupCursor = (GroupCursor) cursor;
			addIncludedVmTree(groupCursor);
		}
		VmIdConsumer vmIdConsumer = new LongHashSet();
		// A fixed handle for the visitor, since tree is reassigned after the call-site rebuild.
		final TransactionTree rootTree = tree; 
		// When the cursor state is present, each VM's transactions go under a child of the root
		// named for that VM: the dictionary display name for GROUP state or pooled VMs, the
		// hierarchy path otherwise, and "<unknown>" for ids with no registered VM.
		NameDictionaryProvider.TreeVisitorBase treeVisitor = new NameDictionaryProvider.TreeVisitorBase() {
			@Override
			public TransactionTree getTree(long id, byte capType) {
				if (cursor.getState().isPresent()) {
					VM vm = vmRegistry.getVm(id);
					String displayName;
					if (vm == null) {
						displayName = "<unknown>";
					} else {
						displayName = cursor.getState() == TransactionCursorImpl.CursorState.GROUP || vm.getType() == VmType.POOLED
								? NameDictionaryProvider.getDisplayName(vm) : vm.getDisplayHierarchyPath();
					}
					return rootTree.getOrCreateChild(new TransactionTree(displayName, TransactionType.VM, TransactionTreePolicyType.NORMAL.getTypeString()));
				}
				return rootTree;
			}
			
			@Override
			protected VmIdConsumer getVmIdConsumer(long id, byte capType) {
				return vmIdConsumer;
			}
		};
		// Only the plain-VM branch can set this, so mapped and call-site views always receive the
		// registry.
		boolean groupNode = false;
		if (cursor instanceof MappedCursor) {
			MappedCursor mappedCursor = (MappedCursor) cursor;
			Set<VM> vms = resolveVms(mappedCursor.getCallSiteStats().values());
			transactionQuery.readTransactions(vms, cursor, true, treeVisitor);
			// The "calls without transaction" node is only created when the cursor state is
			// MISSING.
			decorateWithCallSiteCounts(tree, mappedCursor.getCallSiteStats().values(), cursor.getState() == TransactionCursorImpl.CursorState.MISSING);
		} else if (cursor instanceof CallSiteCursor) {
			transactionQuery.readAllTransactions(cursor, true, treeVisitor);
			// keep only the VM nodes and the subtrees of the cursor's call sites
			CallSiteCursor callSiteCursor = (CallSiteCursor) cursor;
			tree = buildCallSiteTree(tree, callSiteCursor.getCallSites());
			if (cursor.getDataType().isRemoveEmpty()) {
				tree.removeEmpty(true, keepEmpty);
			}
		} else if (cursor.getVm() != null) {
			transactionQuery.readTransactions(Collections.singleton(cursor.getVm()), cursor, false, treeVisitor);
			if (cursor.getDataType().isRemoveEmpty()) {
				tree.removeEmpty(true, keepEmpty);
			}
			groupNode = cursor.getVm().isGroupNode();
		}
		return new TransactionViewBuilder(cursor, tree, vmIdConsumer.getIds(), treeVisitor.getResult(), groupNode ? null : vmRegistry);
	}

	/**
	 * Decorates tree with call site statistics to enable transaction info retrieval
	 */
	private void decorateWithCallSiteCounts(TransactionTree tree, Collection<CallSiteStats> statCollection, final boolean createUndefined) {
		final TransactionTree undefined = createUndefined ? tree.getOrCreateChild(new TransactionTree("Calls without transaction",
				TransactionType.CALL_WITHOUT_TRANSACTION, TransactionTreePolicyType.NORMAL.getTypeString())) : null;
		TreeNode.NodeVisitor<TreeNode> visitor = new TreeNode.NodeVisitor<TreeNode>() {
			public boolean enter(TransactionTree treeNode) throws Exception {
				if (treeNode == undefined) {
					return true;
				}
				// Cleared first so the stats replace the values read from storage instead of
				// adding to them.
				treeNode.clear();
				TransactionTree valueNode = treeNode;
				if (valueNode.getCallSites() != null) {
					for (CallSiteStats callSiteStats : statCollection) {
						if (valueNode.getCallSites().contains(callSiteStats.getId())) {
							if (treeNode == tree && undefined != null) {
								undefined.addCount(callSiteStats.getCount());
								undefined.addTimeRecursive(callSiteStats.getTime());
								continue;
							}
							valueNode.addCount(callSiteStats.getCount());
							valueNode.addTimeRecursive(callSiteStats.getTime());
						}
					}
				}
				return true;
			}

			public void exit(TransactionTree treeNode) throws Exception {
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				exit((TransactionTree) node);
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter((TransactionTree) node);
			}
		};
		tree.visit(visitor);
	}

	/**
	 * Builds a new tree from the VM nodes of <code>tree</code> and the nodes below the given call sites, with their times, counts, payloads and call sites.
	 */
	private TransactionTree buildCallSiteTree(TransactionTree tree, Collection<TorrenexCallSite> callSites) {
		// Call sites are compared by their string form, so duplicates collapse.
		Set<String> infos = new HashSet<String>();
		for (TorrenexCallSite site : callSites) {
			infos.add(site.toString());
		}
		final TransactionTree flatTree = new TransactionTree();
		TreeNode.NodeVisitor<TreeNode> visitor = new TreeNode.NodeVisitor<TreeNode>() {
			int depth = 0;
			private TransactionTree currentFlatNode = flatTree;
			
			public boolean enter(TransactionTree treeNode) throws Exception {
				if (depth > 0 || treeNode.isVm()) {
					currentFlatNode = currentFlatNode.getOrCreateChild(treeNode);
					currentFlatNode.addTime(treeNode.getTime());
					currentFlatNode.addCount(treeNode.getCount());
					for (Payload payload : treeNode.getPayloads()) {
						currentFlatNode.addPayload(payload);
					}
					addCallSitesOf(treeNode);
				}
				if (infos.contains(treeNode.getInfo())) {
					if (depth == 0) {
						addCallSitesOf(treeNode);
					}
					depth++;
				}
				return true;
			}

			private void addCallSitesOf(TransactionTree treeNode) {
				// The root and VM nodes contribute no call sites.
				if (treeNode != tree && !treeNode.isVm()) {
					currentFlatNode.addCallSites(treeNode.getCallSites());
				}
			}

			public void exit(TransactionTree treeNode) throws Exception {
				// Decrementing before the pop check mirrors enter, so an outermost match, never
				// copied, is never popped.
				if (infos.contains(treeNode.getInfo())) {
					depth--;
				}
				if (depth > 0 || treeNode.isVm()) {
					currentFlatNode = currentFlatNode.getParent();
				}
			}

			@Override
			public void postVisit(TreeNode node) throws Exception {
				exit((TransactionTree) node);
			}

			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter((TransactionTree) node);
			}
		};
		
		tree.visit(visitor);
		return flatTree;
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor) {
		return transactionQuery.getEndUserData(cursor);
	}

	/**
	 * Collects, into the group cursor, the call sites of the VMs the group includes, resolving
	 * names through the dictionary. A group-node VM reads all transactions, otherwise only that
	 * VM's.
	 */
	private void addIncludedVmTree(final GroupCursor cursor) {
		final VmIdentifier identifier = cursor.getVm().getQualifiedIdentifier();
		NameDictionaryProvider.TreeVisitorBase visitor = new NameDictionaryProvider.TreeVisitorBase() {
			TransactionTree included;
			@Override
			public TransactionTree getTree(long id, byte capType) {
				// Reset for each VM, so finishVm relies on following the getTree call of the same
				// VM and skips VMs outside the group.
				included = null;
				VM vm = vmRegistry.getVm(id);
				if (vm != null && vm.isIncluded(identifier)) {
					included = new TransactionTree();
				}
				return included;
			}
			
			@Override
			protected void finishVm(long id, byte capType) throws SQLException {
				if (included != null) {
					cursor.collectCallSites(callSite -> transactionQuery.resolveName(callSite), included);
				}
			}
		};
		if (cursor.getVm().isGroupNode()) {
			transactionQuery.readAllTransactions(cursor, cursor.isGrouped(), visitor);
		} else {
			transactionQuery.readTransactions(Collections.singleton(cursor.getVm()), cursor, cursor.isGrouped(), visitor);
		}
	}
	
	/**
	 * Stats whose id maps to no VM are skipped; the set keeps each VM once.
	 */
	private Set<VM> resolveVms(Collection<CallSiteStats> callSiteStats) {
		Set<VM> vms = new HashSet<>();
		for (CallSiteStats stat : callSiteStats) {
			VM vm = vmRegistry.getVmForCallSite(stat.getId());
			if (vm != null) {
				vms.add(vm);
			}
		}
		return vms;
	}
}
