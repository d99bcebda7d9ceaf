/*
 * Shows an MBean browser for the single VM selected in the data view. For a selected pool it
 * instead offers a chooser that jumps to one of the pool's connected VMs. updateData sends groups
 * and pools to showNoDataDisplay, which shows the pool prompt for pools and the shared no-VM
 * message otherwise. For a single VM it reuses one lazily built MBeanBrowser, and client-side
 * actions are forwarded to that same instance.
 */
package com.torrenex.web.views.data.mbean;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.config.common.mbean.MBeanBrowser;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.snapshot.NoVmSelectedView;
import com.torrenex.web.views.data.common.timeline.DetailSplitView;
import com.torrenex.web.views.data.common.vmtree.VmTreeSelector;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.ui.Component;

import java.rmi.RemoteException;
import java.util.Collection;

public class MBeanBrowserView extends DetailSplitView implements ClientActionHandler {
	public static final String TITLE = "MBean Browser";
	public static final String HISTORY_TARGET_ID = "mbean";

	private MBeanBrowser mbeanPanel;
	private MBeanPoolDisplay poolDisplay;

	public MBeanBrowserView(DataViewContext ctx) {
		super(TITLE, ctx);
		postConstruct();
	}

	@Override
	public void updateData() {
		// Groups and pools have no single JVM to browse, so they get a placeholder instead of the
		// browser.
		if (isGroupSelected() || isPoolSelected()) {
			showNoDataDisplay();
		} else {
			// Built once and kept, so switching VMs only changes the target through setVm.
			if (mbeanPanel == null) {
				mbeanPanel = new MBeanBrowser();
			}
			getContainer().setContent(mbeanPanel);
			mbeanPanel.setVm(getSelectedVm());
		}
	}

	@Override
	public String getHistoryTargetId() {
		return HISTORY_TARGET_ID;
	}

	@Override
	protected MessagePanel createNoDataDisplay() {
		return new NoVmSelectedView();
	}

	@Override
	protected Component createDetailPanel() {
		return null;
	}

	@Override
	protected void showNoDataDisplay() {
		VM vm = getSelectedVm();
		if (vm != null && vm.getType() == VmType.POOL) {
			if (poolDisplay == null) {
				poolDisplay = new MBeanPoolDisplay(this);
			}
			hideDetailPanel();
			getContainer().setContent(poolDisplay);
		} else {
			super.showNoDataDisplay();
		}
	}

	public void openPoolVmChooser() {
		VM pool = getSelectedVm();
		// Only valid while a pool is selected; the exception message carries the actual type.
		if (pool.getType() != VmType.POOL) {
			throw new IllegalStateException(pool.getType().toString());
		}
		try {
			Collection connectedVMs = getServerConnection().getVmPeers(pool);
			// Only the first chosen VM is shown; an empty selection leaves the view unchanged.
			VmTreeSelector vmSelector = new VmTreeSelector(connectedVMs, vms -> {
				if (vms.size() > 0) {
					showVm((VM) vms.get(0).getMemento());
				}
			}, "The following pool VMs are connected. Please choose one VM for the MBean browser.");
			vmSelector.open();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	@Override
	protected boolean hasMargin() {
		return false;
	}

	@Override
	public void clientSideAction(String id, int row) {
		mbeanPanel.clientSideAction(id, row);
	}

	@Override
	public void refreshTriggered() {
		// Refreshes are suppressed entirely while the application runs as an integration test.
		if (!TorrenexApplication.getInstance().isIntegrationTest()) {
			super.refreshTriggered();
		}
	}
}
