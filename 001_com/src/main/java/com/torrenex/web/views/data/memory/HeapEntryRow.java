/*
 * A heap histogram row that adds signed count and shallow-size changes, measured against an
 * earlier snapshot, to the plain entry data.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.agent.util.ClassNames;
import com.torrenex.data.snapshot.heap.HeapEntry;

import org.jetbrains.annotations.NotNull;

public class HeapEntryRow implements HeapEntry {
	private final String className;
	private int id;
	private final long count, shallowSize;
	private long countDelta, shallowDelta;

	public HeapEntryRow(String className, int id, long count, long shallowSize, long countDelta, long shallowDelta) {
		this.className = className;
		this.id = id;
		this.count = count;
		this.shallowSize = shallowSize;
		this.countDelta = countDelta;
		this.shallowDelta = shallowDelta;
	}

	/**
	 * Negative when instances were lost; removed classes carry minus their old count here.
	 */
	public long getCountDelta() {
		return countDelta;
	}

	public long getShallowDelta() {
		return shallowDelta;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public long getShallowSize() {
		return shallowSize;
	}

	@Override
	public int getId() {
		return id;
	}

	public int compareByClassName(@NotNull HeapEntry o) {
		return ClassNames.compareNullSafe(className, o.getClassName());
	}

	/**
	 * Natural order is by class name only, so rows with equal names compare as equal whatever
	 * their counts.
	 */
	@Override
	public int compareTo(@NotNull HeapEntry o) {
		return compareByClassName(o);
	}
}
