/*
 * Writes one object per end-user transaction. Each holds the name, transaction count, sample count
 * and duration overhead, plus average durations in milliseconds when time is included.
 */
package com.torrenex.report;

import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ItemExportSource extends ExportSource<ItemExportSource> {

	private final EndUserData endUserData;

	public ItemExportSource(EndUserData endUserData) {
		super("transactions");
		this.endUserData = endUserData;
		// The millisecond unit is set here so that it is in effect before writeBody formats any
		// time.
		setTimeUnit(TimeUnit.MILLISECONDS);
	}

	@Override
	protected void writeBody() throws IOException {
		for (EndUserTransaction transaction : sorted(endUserData.getTransactions())) {
			writer.startObject()
				.stringValue("name", transaction.getName())
				.numberValue("transactionCount", transaction.getTransactionCount());
			if (withTime) {
				writer.numberValue("transactionDuration", formatTime(transaction.getAverageTransactionDuration()));
			}
			writer.numberValue("samples", transaction.getCount());
			if (withTime) {
				writer.numberValue("duration", formatTime(transaction.getAverageDuration()));
			}
			// A negative overhead percent is treated as unknown. A hierarchical writer omits the
			// field, and any other writer gets -1, so each of its objects still carries the field.
			if (transaction.getDurationOverheadPercent() >= 0) {
				writer.numberValue("overhead", transaction.getDurationOverheadPercent());
			} else {
				if (!writer.isHierarchical()) {
					writer.numberValue("overhead", -1);
				}
			}
			writer.endObject();
		}
	}

	@Override
	protected boolean isSorted() {
		return true;
	}

}
