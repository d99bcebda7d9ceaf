/*
 * Tree row for a single VM, which always counts as one child. Its name shows an unlicensed marker,
 * the VM's address and an outdated-agent icon, and its description shows a connection dot with the
 * time since the last status change. Users at PROFILER level or higher get an action dropdown on
 * connected VMs. onClientAction sends each chosen key to a confirm dialog, a background memory
 * snapshot, a recording page, a GC call or the detach flow, all through the application's remote
 * agent service. Remote and security exceptions are turned into connection or security error
 * displays.
 */
package com.torrenex.web.views.vms.tree;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.DurationFormat;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.config.recording.actions.ActionChoice;
import com.torrenex.web.views.data.common.snapshot.SnapshotHandler;
import com.torrenex.web.views.data.memory.MemoryView;
import com.torrenex.web.views.record.DetachZendeNoAction;
import com.torrenex.web.views.record.NoZendeNoDialog;
import com.torrenex.web.views.record.RecordJfrPage;
import com.torrenex.web.views.record.RecordJpsPage;
import com.torrenex.web.views.sparklines.VmTreeGrid;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Notification;

import java.rmi.RemoteException;

public class VmNode extends AbstractVmNode {
	public static final String OUTDATED_STYLE = "outdated";
	public static final String RUN_GC_LABEL = "Run GC";
	public static final String DETACH_LABEL = "Detach VM for ZendeNo";
	public static final String UNLICENSED_STYLE = "unlicensed-marker";
	private static final String HPROF_KEY = "hprof";
	private static final String MEMORY_KEY = "memory";
	private static final String THREAD_KEY = "thread";
	private static final String CPU_KEY = "cpu";
	private static final String JFR_KEY = "jfr";
	private static final String GC_KEY = "gc";
	private static final String PROFILE_KEY = "profile";

	public VmNode(VmDataHolder holder, VmTreeGrid panel) {
		super(holder, panel);
	}

	/**
	 * Worked example: a status change time of 5000 gives a key of -5000 when connected and 5000
	 * when disconnected.
	 */
	@Override
	public long getSortKey() {
		// connected VMs get a negative key so they sort before disconnected ones
		return getHolder().getStatusChangeTime() * (getHolder().isConnected() ? -1 : 1);
	}

	@Override
	public int getChildCount() {
		return 1;
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		// The unlicensed marker goes before the name so it leads the cell.
		if (!getHolder().isLicensed()) {
			sb.append("<span class=\"");
			sb.append(UNLICENSED_STYLE);
			sb.append("\">[UNLICENSED]</span> ");
		}
		VM vm = getVm();
		// Pooled VMs are named by host:port with the formatted instance id. Other VMs are named by
		// VM name, with the holder's host and port in brackets.
		if (vm.getType() == VmType.POOLED) {
			NameFormatter.appendName(sb, vm.getHostName());
			sb.append(':').append(vm.getPort());
			sb.append(" <span class=\"disabled-text\">[").append(vm.getFormattedInstanceId()).append("]</span>");
		} else {
			NameFormatter.appendName(sb, vm.getName());
			sb.append(" <span class=\"disabled-text\">[");
			NameFormatter.appendName(sb, getHolder().getHostName());
			sb.append(':').append(getHolder().getPort()).append("]</span>");
		}
		if (getHolder().isOutdatedAgent()) {
			sb.append("&nbsp;");
			sb.append(IconHtml.toHtmlWithOptions(IconSet.LOOP2, OUTDATED_STYLE,
					"The torrenex agent on this VM is outdated. It will be updated when you restart the VM.", IconStyle.WARNING,
					IconStyle.INLINE_SPACING));
		}
		return sb.toString();
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(IconHtml.toHtml(VaadinIcons.CIRCLE, IconStyle.BASE_HEIGHT,
				getHolder().isConnected() ? IconStyle.ACTIVE : IconStyle.INACTIVE));
		// The elapsed time is the grid's data version minus the holder's status change time,
		// formatted as a duration.
		sb.append("since ").append(DurationFormat.formatDuration(getPanel().getDataVersion() - getHolder().getStatusChangeTime()));
		return sb.toString();
	}

	@Override
	public void addTreeItemActions(StringBuilder objects) {
		super.addTreeItemActions(objects);
		// The dropdown needs both PROFILER access or higher and a connected VM; otherwise only the
		// inherited show link is added.
		if (TorrenexApplication.getInstance().getUser().getAccessLevel().isAtLeast(AccessLevel.PROFILER) && getHolder().isConnected()) {
			HtmlUtils.openDropdown(objects, "[actions]");
			addAction(objects, ActionChoice.HEAP_DUMP, HPROF_KEY);
			addAction(objects, ActionChoice.MEMORY_SNAPSHOT, MEMORY_KEY);
			addAction(objects, ActionChoice.THREAD_DUMP, THREAD_KEY);
			addAction(objects, ActionChoice.RECORD_JPS, CPU_KEY);
			addAction(objects, ActionChoice.RECORD_JFR, JFR_KEY);
			// GC and detach use fixed labels and icons, while the other entries take theirs from
			// ActionChoice.
			appendMenuItem(objects, RUN_GC_LABEL, IconSet.LOOP, GC_KEY);
			appendMenuItem(objects, DETACH_LABEL, IconSet.ROCKET, PROFILE_KEY);
			HtmlUtils.closeDropdown(objects);
		}
	}

	private void addAction(StringBuilder objects, ActionChoice actionChoice, String key) {
		appendMenuItem(objects, actionChoice.toString(), actionChoice.getIcon(), key);
	}

	@Override
	public void onClientAction(String item, AbstractTreeGridView<?> panel) {
		super.onClientAction(item, panel);
		switch (item) {
		case HPROF_KEY:
			UiUtils.showConfirmDialog("Confirm HPROF Snapshot",
					"The HPROF snapshot will be delivered to your inbox. Note that creating an HPROF snapshot halts the JVM for a few seconds.",
					"Proceed", "Cancel", result -> {
						// Only a result of 0 triggers the dump. A SecurityException from it is
						// shown here, while RemoteException is handled inside triggerHeapDump.
						if (result == 0) {
							try {
								triggerHeapDump();
							} catch (SecurityException e) {
								UiUtils.showSecurityError(e);
							}
						}
					});
			break;
		case MEMORY_KEY:
			takeSnapshot(getVm());
			break;
		case THREAD_KEY:
			UiUtils.showConfirmDialog("Confirm Thread Dump", "The thread dump will be delivered to your inbox.",
					"Proceed", "Cancel", result -> {
						if (result == 0) {
							try {
								triggerThreadDump();
							} catch (SecurityException e) {
								UiUtils.showSecurityError(e);
							}
						}
					});
			break;
		case CPU_KEY:
			new RecordJpsPage(getVm()).open();
			break;
		case JFR_KEY:
			new RecordJfrPage(getVm()).open();
			break;
		case GC_KEY:
			triggerGc();
			break;
		case PROFILE_KEY:
			// A null status means fetching it failed and a connection error was already shown.
			// Without a ZendeNo present the explanatory dialog opens instead, unless ZendeNo
			// availability is forced.
			ZendeNoStatus status = getZendeNoStatus();
			if ((status == null || !status.isPresent()) && !TorrenexApplication.getInstance().isForceZendeNoAvailable()) {
				new NoZendeNoDialog(status, getVm()).open();
			} else {
				new DetachZendeNoAction(getVm()).open();
			}
			break;
		}
	}

	/**
	 * Returns null after showing the connection error when the remote call fails.
	 */
	private ZendeNoStatus getZendeNoStatus() {
		try {
			return TorrenexApplication.getInstance().getRemoteService().getVmInfo(getVm());
		} catch (RemoteException e1) {
			TorrenexApplication.showConnectionError(e1);
		}
		return null;
	}

	/**
	 * The app and service are looked up before the background task starts. Each UI update inside
	 * it is wrapped in app.access because it runs off the request thread.
	 */
	private void takeSnapshot(VM vm) {
		TorrenexApplication app = TorrenexApplication.getInstance();
		AgentService service = getRemoteService();
		app.runInBackground(() -> {
			try {
				Snapshot snapshot = service.takeMemorySnapshot(vm);
				app.access(() -> {
					// A null snapshot is reported as the JVM not being connected.
					if (snapshot == null) {
						Notification.show("No snapshot can be taken because the JVM is not connected.", Notification.Type.WARNING_MESSAGE);
					} else {
						// Opens the memory view for this VM, selects the snapshot's timestamp,
						// then shows the snapshot.
						SnapshotHandler handler = getPanel().getVmsView().findViewPanel()
								.openDataView(MemoryView.class, vm).getSelectedHandler();
						handler.selectTime(snapshot.getTimestamp());
						handler.showSnapshot(snapshot);
					}
				});
			} catch (RemoteException e) {
				app.access(() -> TorrenexApplication.showConnectionError(e));
			} catch (SecurityException e) {
				app.access(() -> UiUtils.showSecurityError(e));
			}
		});
	}

	/**
	 * Runs synchronously, and the notification appears only if the remote call returns without an
	 * exception.
	 */
	private void triggerGc() {
		try {
			getRemoteService().runGarbageCollection(getVm());
			Notification.show("Garbage collection has been triggered");
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		} catch (SecurityException e) {
			UiUtils.showSecurityError(e);
		}
	}

	/**
	 * Only RemoteException is caught here; a SecurityException reaches the confirm-dialog
	 * callback, which shows it. triggerThreadDump behaves the same way.
	 */
	private void triggerHeapDump() {
		AgentService service = getRemoteService();
		try {
			service.requestHeapDump(getVm());
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	private VM getVm() {
		return getHolder().getVm();
	}

	private void triggerThreadDump() {
		AgentService service = getRemoteService();
		try {
			service.requestThreadDump(getVm());
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	private AgentService getRemoteService() {
		return TorrenexApplication.getInstance().getRemoteService();
	}
}
