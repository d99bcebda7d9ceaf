/*
 * Serves the agent service's remote queries. It turns stored heap snapshots and transaction data
 * into TelemetryData time series, hands out transaction cursors, archive files and the agent jar
 * path, and queues event-type notifications. Heap series read every snapshot in a range through
 * the abstract listSnapshots and loadHeapData. Transaction and end-user series walk fixed-width
 * buckets, fetch one cursor per bucket through getTimedTransactionCursor and reduce it to one
 * number, either with a TransactionValueAggregator or by a page lookup. Every series ends in
 * createTelemetry. Events are pushed with addEvent and drained as one batch by getEventTypes, and
 * checkAccess guards the restricted calls.
 */
package com.torrenex.auth;

import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.b.cursor.Availability;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.agent.DownloadArchiveFile;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TimeLineValueType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.server.Settings;
import com.torrenex.util.TimeSlot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public abstract class AbstractServer implements AgentService {

	/**
	 * Injected by name; getAgentJarPath and getArchiveFile resolve files inside this directory.
	 */
	@Inject
	@Named("agentDirectory")
	private File    agentDirectory;
	/**
	 * Reported as-is by isVmUseSsl and passed to each DownloadArchiveFile.
	 */
	@Inject
	@Named("vmUseSsl")
	private boolean vmUseSsl;

	/**
	 * Event types raised since the last getEventTypes call; being a set, repeated addEvent calls
	 * for one type collapse into a single entry.
	 */
	private final Set<InboxType> pendingEvents;

	public AbstractServer() {
		pendingEvents = Collections.synchronizedSet(new HashSet<InboxType>());
	}

	@Override
	public ServerInitConfig getServerInitConfig() throws RemoteException {
		// Only administrators may read the full initial configuration; a lower level fails before
		// any of the getters run.
		checkAccess(AccessLevel.ADMIN);
		return new ServerInitConfig(getGlobalConfig(true), getUsers(), getLicenseKeys(), getGroupConfigs(), getActionSets(),
		                            getFilterSets(), getThresholdSets(), getTransactionDefSets(), getTriggerSets());
	}

	@Override
	public long getServerTime() {
		// Wall-clock milliseconds since the epoch, so clients can compare their clock with the
		// server's.
		return System.currentTimeMillis();
	}

	/**
	 * Must return snapshots of the given type between startdate and enddate, keyed by timestamp;
	 * the map's iteration order becomes the order of points in a heap series.
	 */
	protected abstract LinkedHashMap<Long, Snapshot> listSnapshots (final VM vm, final SnapshotType snaptype, final long startdate, final long enddate) throws RemoteException;

	/**
	 * Called once per snapshot by getHeapTelemetry, through getHeapData, with no caching in this
	 * class.
	 */
	protected abstract HeapData loadHeapData(Snapshot snapshot) throws RemoteException;

	@Override
	public boolean isAllowedHost(final InetAddress address) throws RemoteException {
		if ( address.isAnyLocalAddress()) {
			return true; // the wildcard address counts as local
		}
		// Otherwise the address is allowed only if it equals one bound to a network interface of
		// this machine; any other host yields false.
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while ( ifaces.hasMoreElements()) {
				NetworkInterface iface     = ifaces.nextElement();
				Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
				while ( iaddresses.hasMoreElements()) {
					InetAddress iaddress = iaddresses.nextElement();
					if (iaddress.equals(address)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			// A failure while listing interfaces is printed and the method falls through to false,
			// denying the host.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getAgentJarPath() throws RemoteException {
		try {
			// Canonical form gives the client an absolute path; on failure the placeholder
			// "<unknown>" is returned instead of an exception.
			return new File(agentDirectory, "torrenex.jar").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return "<unknown>";
		}
	}

	@Override
	public Set<InboxType> getEventTypes() throws RemoteException {
		// Locks the synchronized set itself, the same monitor addEvent goes through, so copy and
		// clear form one step and no event added between them is lost.
		synchronized (pendingEvents) {
			if (pendingEvents.isEmpty())
				return Collections.emptySet();
			HashSet<InboxType> result = new HashSet<InboxType>(pendingEvents);
			pendingEvents.clear();
			return result;
		}
	}


	@Override
	public HeapData getHeapData(final Snapshot snapshot) throws RemoteException {
		return loadHeapData(snapshot);
	}

	@Override
	public TelemetryData getHeapTelemetry(final VM vm, final long from, final long until, final String fqClassName, final HeapViewType viewType, final HeapValueType valueType)
			throws RemoteException {
		final List<Long> timestamps = new ArrayList<Long>();
		final List<Long> values = new ArrayList<Long>();
		// Each snapshot yields exactly one point, so the series has as many points as
		// listSnapshots returns.
		final LinkedHashMap<Long, Snapshot> snaps = listSnapshots(vm, SnapshotType.HEAP, from, until);
		for (Long timestamp : snaps.keySet()) {
			long size = heapValueForClass(snaps.get(timestamp), viewType, valueType, fqClassName);
			timestamps.add(timestamp);
			values.add(size);
		}
		// Heap series carry no data interval and never set the dev-mode flag.
		return createTelemetry(valueType, timestamps, values, null, false);
	}

	@Override
	public TelemetryData getTransactionTelemetry(final VM vm, final long from, final long until, final TransactionTreeIdentifier info, final TransactionTreeValueType valueType, final TransactionTreeInterval interval, final boolean exact) throws RemoteException {
		final TransactionValueAggregator<?> aggregator;
		// exact selects an InfoAggregator built from the identifier's TransactionInfo, otherwise
		// an IdentifierAggregator over the whole identifier; buildSeries drives either one bucket
		// at a time.
		if (exact) {
			aggregator = new TransactionValueAggregator.InfoAggregator(info.getTransactionInfo());
		} else {
			aggregator = new TransactionValueAggregator.IdentifierAggregator(info);
		}
		return buildSeries(vm, from, until, valueType, interval, aggregator);
	}

	@Override
	public TelemetryData getTransactionInfoTelemetry(final VM vm, final long from, final long until, final TransactionInfo info, final TransactionTreeValueType valueType, final TransactionTreeInterval interval) throws RemoteException {
		return buildSeries(vm, from, until, valueType, interval, new TransactionValueAggregator.CountedInfoAggregator(info));
	}

	@Override
	public TelemetryData getTransactionNameTelemetry(final VM vm, final long from, final long until, final String prefix, final TransactionTreeValueType valueType, final int maxDepth, final TransactionTreeInterval interval)
			throws RemoteException {
		return buildSeries(vm, from, until, valueType, interval, new TransactionValueAggregator.HotspotAggregator(prefix, maxDepth));
	}

	@Override
	public TelemetryData getEndUserTelemetry(final VM vm, final long from, final long until, final String page, final EndUserValueType valueType, final TransactionTreeInterval interval)
			throws RemoteException {
		final List<Long> timestamps = new ArrayList<Long>();
		final List<Long> values = new ArrayList<Long>();
		boolean upgradeRequired = false;
		final long extent = interval.getTimeExtent();
		// Same bucket walk as buildSeries, but each usable cursor is reduced by looking the page
		// up in its EndUserData.
		for (long time = from; time <= until + extent ; time += extent) {
			final long startTime = interval.getFloorStartTime(time);
			final TransactionCursor cursor = getTimedTransactionCursor(vm, interval, TransactionDataType.TRANSACTION, startTime, TimeRequirement.START_TIME);
			if (cursor.getAvailability() == Availability.DEV_MODE)
				 upgradeRequired = true;

			final long eventTime = startTime + extent / 2;
			if (eventTime < from || eventTime > until )
				continue;

			Long value = null;
			// A null EndUserData, like a page with no matching transaction, leaves the value null,
			// so the bucket becomes a gap.
			if (cursor.getAvailability().isUsable() && cursor.getStartTime() > 0) {
				final EndUserData data = getEndUserData(cursor);
				if (data != null)
					value = endUserValue(data, page, valueType);
			}
			if (value == null)
				value = Long.MIN_VALUE;

			timestamps.add(eventTime);
			values.add(value);
		}
		return createTelemetry(valueType, timestamps, values, interval.getTimestampInterval(), upgradeRequired);
	}

	/**
	 * Maps a display resolution to the stored intervals to try, in order; null or any resolution
	 * not listed gives an empty list, and getTransactionCursor then returns null.
	 */
	private static List<TransactionTreeInterval> intervalsFor ( final TimeSlot.Interval2 interval){
		if (interval == null)
			return Collections.emptyList();
		switch (interval ) {
		case TEN_SECONDS:
		case MINUTE:
			return Collections.singletonList(TransactionTreeInterval.MINUTE);
		case TWO_MINUTES:
		case TEN_MINUTES:
			return Arrays.asList(TransactionTreeInterval.TEN_MINUTE, TransactionTreeInterval.HOUR);
		case HOUR:
			return Arrays.asList(TransactionTreeInterval.HOUR, TransactionTreeInterval.DAY);
		case TWELVE_HOURS:
		case DAY:
			return Collections.singletonList(TransactionTreeInterval.DAY);
		}
		return Collections.emptyList();
	}

	@Override
	public TransactionCursor getTransactionCursor(final VM vm, final TimeSlot.Interval2 resolution, final TransactionDataType type, final long timestamp) throws RemoteException {
		TransactionCursor latestCursor = null;

		// For each candidate interval up to two cursors are tried, and the first usable one is
		// returned.
		for (TransactionTreeInterval interval : intervalsFor(resolution)) {
			// Only when the interval's extent fits in the resolution is the bucket centred on
			// timestamp tried; e.g. a 60000 ms resolution at timestamp 300000 asks for a start
			// time of 270000.
			if ( interval.getTimeExtent() <= resolution.getMillis()) {
				final TransactionCursor cursor = getTimedTransactionCursor(vm, interval, type, timestamp - resolution.getMillis()/2 , TimeRequirement.START_TIME);
				if (cursor.getAvailability().isUsable())
					return cursor;
			}
			// Fallback: whichever bucket of this interval contains timestamp.
			latestCursor = getTimedTransactionCursor(vm, interval, type, timestamp, TimeRequirement.INCLUDED);
			if (latestCursor.getAvailability().isUsable())
				return latestCursor;
		}

		// Nothing usable: the last cursor tried is returned so the caller can read its
		// availability, and null only when no interval applied.
		return latestCursor;
	}


	@Override
	public ArchiveFile getArchiveFile(final ArchiveFileType type) throws RemoteException, FileNotFoundException {
		// Needs at least profiler level.
		checkAccess(AccessLevel.PROFILER);
		try {
			return exportRemote(new DownloadArchiveFile(type, agentDirectory, isVmUseSsl(), getDownloadDirectory()));
		} catch (IOException e) {
			// Any I/O failure reaches the client as FileNotFoundException carrying only the
			// original message.
			throw new FileNotFoundException(e.getMessage());
		}
	}
	
	/**
	 * Returns null here; a subclass may override it to give DownloadArchiveFile a download
	 * directory.
	 */
	public File getDownloadDirectory() {
		return null;
	}

	@Override
	public boolean isVmUseSsl() throws RemoteException {
		return vmUseSsl;
	}

	@Override
	public File getDataDirectory() throws RemoteException {
		return Settings.getDataDirectory();
	}


	/**
	 * Hook for exporting a remote object. The default implementation returns the object itself.
	 *
	 * @param remote an object which implements the <code>Remote</code> interface
	 * @param <T>    type of remote interface
	 * @return a stub for the remote object, to be sent to the client
	 */
	protected <T extends Remote> T exportRemote(T remote) throws RemoteException {
		return remote;
	}


	protected <T> TelemetryData buildSeries(final VM vm, final long from, final long until, final TransactionTreeValueType valueType, final TransactionTreeInterval interval, final TransactionValueAggregator<T> aggregator) throws RemoteException {
		final List<Long> timestamps = new ArrayList<Long>();
		final List<Long> values = new ArrayList<Long>();
		boolean upgradeRequired = false;
		final long extent = interval.getTimeExtent();
		// Stepping by extent up to until + extent reaches every bucket whose midpoint lies in
		// range even after floor rounding; e.g. if getFloorStartTime rounds down to multiples of
		// 60000 with from 50000 and until 100000, time 50000 gives midpoint 30000 (skipped), time
		// 110000 gives midpoint 90000 (kept), and the loop stops at 170000.
		for (long time = from; time <= until + extent ; time += extent) {
			final long startTime = interval.getFloorStartTime(time);
			final TransactionCursor cursor = getTimedTransactionCursor(vm, interval, TransactionDataType.TRANSACTION, startTime, TimeRequirement.START_TIME);
			// Checked before the range filter, so a dev-mode bucket just outside the range still
			// sets the flag.
			if (cursor.getAvailability() == Availability.DEV_MODE)
				 upgradeRequired = true;

			// Each point is stamped at the middle of its bucket.
			final long eventTime = startTime + extent / 2;
			if (eventTime < from || eventTime > until )
				continue;

			Long value = null;
			// A cursor with a start time of 0 or less is treated as having no data even if its
			// availability is usable.
			if (cursor.getAvailability().isUsable() && cursor.getStartTime() > 0) {
				value = aggregator.aggregate(this, cursor, valueType);
			}
			// Long.MIN_VALUE marks a gap so that timestamps and values stay the same length.
			if (value == null)
				value = Long.MIN_VALUE;

			timestamps.add(eventTime);
			values.add(value);
		}
		return createTelemetry(valueType, timestamps, values, interval.getTimestampInterval(), upgradeRequired);
	}

	/**
	 * Matches the exact fully qualified class name within the view selected by viewType; a class
	 * absent from a snapshot yields 0, so it plots as zero rather than as a gap.
	 */
	private long heapValueForClass(final Snapshot snapshot, final HeapViewType viewType, final HeapValueType valueType, String fqClassName) throws RemoteException {
		final HeapData data = getHeapData(snapshot);
		for (HeapEntry e : viewType.getActualHeapData(data).getEntries()) {
			if (fqClassName.equals(e.getClassName())){
				return heapEntryValue(e, valueType);
			}
		}
		return 0;
	}

	/**
	 * Any value type other than COUNT or SIZE throws, with the type's name as message.
	 */
	private long heapEntryValue(final HeapEntry e, final HeapValueType valueType) {
		switch (valueType) {
		case COUNT:
			return e.getCount();
		case SIZE:
			return e.getShallowSize();
		}
		throw  new RuntimeException(valueType.toString());
	}

	private Long endUserValue(final EndUserData data, final String page, final EndUserValueType valueType) {
		for (EndUserTransaction t : data.getTransactions()) {
			if (t.getName().equals(page)){
				return transactionValue(t, valueType);
			}
		}
		return null;
	}

	private long transactionValue(final EndUserTransaction t, final EndUserValueType valueType) {
		switch (valueType) {
		case AVERAGE_PAGE_LOAD_TIMES:
			return t.getAverageDuration();
		case OVERHEADS:
			// Negative overhead percentages are clamped to 0.
			return Math.max(0, t.getDurationOverheadPercent());
		}
		throw  new RuntimeException(valueType.toString());
	}

	/**
	 * Packs the parallel lists into arrays and hangs one series, labelled with the value type's
	 * string form, under a single root node carrying its unit and scale; interval is null for heap
	 * series.
	 */
	private TelemetryData createTelemetry(final TimeLineValueType timeLineValueType, final List<Long> timestamps, final List<Long> values, final TimeSlot.Interval2 interval, final boolean upgradeRequired) {
		final TelemetryData data = new TelemetryData();
		data.setTimestamps(Longs.toArray(timestamps));
		final TelemetryNode root = new TelemetryNode("Telemetry data", false);
		root.setTelemetryUnit(timeLineValueType.getTelemetryUnit(), timeLineValueType.getTelemetryScale());
		data.setRootNode(root);
		data.setDevMode(upgradeRequired);
		data.setDataInterval(interval);
		root.addData(timeLineValueType.toString(), "", Longs.toArray(values));
		return data;
	}
	
	/**
	 * Callable from any thread through the synchronized set; the event stays pending until the
	 * next getEventTypes.
	 */
	public void addEvent(final InboxType type) {
		pendingEvents.add(type);
	}

	/**
	 * Throws the unchecked SecurityException, not RemoteException, when the current user's level
	 * is below requiredLevel.
	 */
	protected void checkAccess(final AccessLevel requiredLevel) throws RemoteException {
		if (!getCurrentUser().getAccessLevel().isAtLeast(requiredLevel))
			throw new SecurityException("Access level "+requiredLevel +" is required for this operation");
	}
}
