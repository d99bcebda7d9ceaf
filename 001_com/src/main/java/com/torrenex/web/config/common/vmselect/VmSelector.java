package com.torrenex.web.config.common.vmselect;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.views.data.common.vmtree.VmTreeSelector;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Inline JVM chooser: shows the chosen JVM and a button that opens the JVM tree of the connected
 * or of all recently seen JVMs; one JVM is chosen (SelectionMode.SINGLE).
 */
public class VmSelector extends HorizontalLayout {

	private final VmFilter filter;
	private final Label vmLabel = new Label();
	private VM vm;
	private Runnable changeListener;

	public VmSelector(SelectionMode mode, VmFilter filter) {
		this.filter = filter;
		setSpacing(true);
		addComponent(new Label("JVM:"));
		addComponent(vmLabel);
		addComponent(new Button("Choose", event -> choose()));
		updateLabel();
	}

	public void setVm(VM vm) {
		this.vm = vm;
		updateLabel();
	}

	public VM getSelectedVm() {
		return vm;
	}

	public void setChangeListener(Runnable changeListener) {
		this.changeListener = changeListener;
	}

	private void choose() {
		Collection<VM> vms;
		try {
			vms = filter == VmFilter.CONNECTED ? TorrenexApplication.getInstance().getRemoteService().getRunningVms()
					: TorrenexApplication.getInstance().getRemoteService().getAllVms();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return;
		}
		new VmTreeSelector(vms, selected -> {
			if (!selected.isEmpty() && selected.get(0).getMemento() instanceof VM) {
				setVm((VM) selected.get(0).getMemento());
				if (changeListener != null) {
					changeListener.run();
				}
			}
		}, "Choose a JVM").open();
	}

	private void updateLabel() {
		vmLabel.setValue(vm != null ? vm.getName() : "[none]");
	}
}
