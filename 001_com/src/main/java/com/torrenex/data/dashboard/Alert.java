/*
 * Represents one timed alert for a dashboard, with its category, description, a group VM and a
 * last VM; only the time can change after construction. Alerts sort by time first, and the other
 * fields break ties in a fixed order.
 */
package com.torrenex.data.dashboard;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class Alert implements Serializable, Comparable<Alert> {

	private VM groupVm;
	private long time;
	private LogCategory category;
	private String description;
	private VM lastVm;

	public Alert(VM groupVM, long time, LogCategory category, String description, VM lastVM) {
		super();
		groupVm = groupVM;
		this.time = time;
		this.category = category;
		this.description = description;
		lastVm = lastVM;
	}

	public VM getGroupVm() {
		return groupVm;
	}

	public VM getLastVM() {
		return lastVm;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Time is the first key in compareTo, so changing it changes where this alert lands in any
	 * later sort.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public LogCategory getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "Alert{" +
				"time=" + time +
				", category=" + category +
				", description='" + description + '\'' +
				", lastVM=" + lastVm +
				'}';
	}

	@Override
	public int compareTo(@NotNull Alert o) {
		// Each later field is compared only when all earlier ones tie, so the result is zero only
		// when all five comparisons return zero.
		int i = Long.compare(time, o.time);
		if (i == 0) {
			i = ClassNames.compareNullSafe(category, o.category);
			if (i == 0) {
				i = ClassNames.compareNullSafe(groupVm, o.groupVm);
				if (i == 0) {
					i = ClassNames.compareNullSafe(description, o.description);
					if (i == 0) {
						i = ClassNames.compareNullSafe(lastVm, o.lastVm);
					}
				}
			}
		}
		return i;
	}

}
