package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.export.ExportButton;

import java.rmi.RemoteException;

/**
 * The hot spots of one probe (JDBC statements, HTTP calls, ...) in the period of the cursor, for
 * all transactions or the one chosen in the navigation bar.
 */
public class ProbeHotspotsChooser extends AbstractTransactionView<ProbeHotspots> {

	private final ProbeType recording;

	public ProbeHotspotsChooser(ProbeType recording, DataViewContext context) {
		super(recording.toString(), context);
		this.recording = recording;
		postConstruct();
	}

	public ProbeType getRecording() {
		return recording;
	}

	/**
	 * Shows the hot spots of the chosen transaction only; null shows those of all transactions.
	 */
	public void selectTransaction(TransactionInfo transaction) {
		setPolicy(transaction == null ? null : transaction.getName(), getPolicyEventType());
	}

	@Override
	protected TransactionData getTransactionData(TransactionCursor cursor) throws RemoteException {
		return getServerConnection().getProbeHotspots(cursor, false, recording.getProbeType());
	}

	@Override
	protected TransactionTreeProvider<ProbeHotspots> createDataView() {
		return new ProbeHotspotsTreeView(recording);
	}

	@Override
	protected TransactionNavigationBar createNavigationBar() {
		return new NavigationBarPanel(this);
	}

	@Override
	public ProbeType getRecording(ShowTreeItem item) {
		return recording;
	}

	/**
	 * Probe hot spots have no time lines of their own: the chart shows the probe's telemetry.
	 */
	@Override
	public TelemetryData getTelemetryData(VM vm, long startTime, long endTime, TransactionTreeItem selectedItem,
			TransactionTreeValueType valueType, TransactionTreeInterval interval) {
		return new TelemetryData();
	}

	@Override
	public String getTelemetry() {
		return Telemetry.getProbeMainId(recording.getProbeName());
	}

	@Override
	public ExportButton createExportHandler() {
		return new ProbeHotspotsSource(this);
	}

	@Override
	public String getHistoryTargetId() {
		return "probeHotspots" + recording.getIdentifier();
	}
}
