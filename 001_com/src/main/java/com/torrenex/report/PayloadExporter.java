/*
 * Writes only the payloads whose type equals the given probe type, each with details, in the order
 * sorted() returns. All other payloads are skipped.
 */
package com.torrenex.report;

import com.torrenex.agent.probe.Payload2;

import java.io.IOException;
import java.util.Collection;

public class PayloadExporter extends TransactionExporter<PayloadExporter> {

	private final Collection<Payload2> payloads;
	/**
	 * Compared against each payload's numeric type, so only payloads of one probe kind end up in
	 * the export.
	 */
	private final int probeType;

	public PayloadExporter(Collection<Payload2> payloads, int probeType) {
		super("payload");
		this.payloads = payloads;
		this.probeType = probeType;
	}

	@Override
	protected void writeBody() throws IOException {
		for (Payload2 payload : sorted(payloads)) {
			if (payload.getType() == probeType) {
				writePayloadItem(payload, true);
			}
		}
	}

	@Override 
	protected boolean isSorted() {
		return true;
	}
}
