package com.torrenex.web.views.data.common.transaction;

import com.torrenex.util.Direction;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;

/**
 * The target of transaction interval selection changes.
 *
 */
public interface TransactionNavigationTarget extends IntervalProvider<TransactionTreeInterval> {
	/**
	 * Moves the cursor in the given direction.
	 */
	void changeCursor(Direction direction);
	
	/**
	 * Shows the given VM.
	 *
	 * @param vm
	 *            The VM to show
	 */
	void showVm(VM vm);
}
