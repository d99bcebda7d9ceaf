/*
 * Serializable view of a transaction cursor's position and settings, including which FilterType,
 * if any, narrows it.
 */
package com.torrenex.data.transactions;

import com.torrenex.b.cursor.Availability;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

public interface TransactionCursor extends Serializable  {
	public static enum FilterType {
		NONE, CALL_SITE, ORIGIN
	}

	Availability getAvailability();
	boolean isLatest();
	long getStartTime();
	TransactionTreeInterval getInterval();
	VM getVm();
	FilterType getFilterType();
	long getGap();
}
