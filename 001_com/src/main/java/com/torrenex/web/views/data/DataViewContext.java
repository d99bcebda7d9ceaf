package com.torrenex.web.views.data;

import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.agent.config.VmType;
import com.torrenex.web.application.events.DataListener;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.ViewEnvironment;

import java.io.Serializable;
import java.util.List;

/**
 * The environment of the views hosted by a {@link TelemetryNavigator}: its VM selection, which
 * view it shows and the order of the custom telemetries in its view tree.
 */
public class DataViewContext implements ViewEnvironment, Serializable {

	private final TelemetryNavigator navigator;

	public DataViewContext(TelemetryNavigator navigator) {
		this.navigator = navigator;
	}

	public TelemetryNavigator getNavigator() {
		return navigator;
	}

	@Override
	public VM getSelectedVm() {
		return navigator.getSelectedVm();
	}

	public VmIdentifier getSelectedVmIdentifier() {
		VM vm = getSelectedVm();
		return vm == null ? VmIdentifier.ROOT_GROUP_IDENTIFIER : vm.getQualifiedIdentifier();
	}

	/**
	 * No VM or the root group means all VMs.
	 */
	@Override
	public boolean isAllVmsSelected() {
		VM vm = getSelectedVm();
		return vm == null || vm.isGroupNode() && vm.getDisplayHierarchyPath().isEmpty();
	}

	@Override
	public boolean isGroupSelected() {
		VM vm = getSelectedVm();
		return vm == null || vm.isGroupNode();
	}

	@Override
	public boolean isPoolSelected() {
		VM vm = getSelectedVm();
		return vm != null && vm.getType() == VmType.POOL;
	}

	@Override
	public void showVm(VM vm) {
		navigator.selectVm(vm);
	}

	/**
	 * A view replaces the history entry of another view of the same class.
	 */
	@Override
	public boolean isReplaceHistoryTarget(DataListener target) {
		DataView shown = navigator.getShownView();
		return shown != null && target != null && shown.getClass() == target.getClass();
	}

	@Override
	public boolean isShowing(DataView view) {
		return navigator.getShownView() == view;
	}

	public TelemetryOrder getTelemetryOrder() {
		return new TelemetryOrder(navigator.getCustomTelemetryNames());
	}

	/**
	 * The positions of the custom telemetries in the view tree, by name.
	 */
	public static class TelemetryOrder implements Serializable {
		private final List<String> names;

		public TelemetryOrder(List<String> names) {
			this.names = names;
		}

		/**
		 * -1 for a telemetry that the tree does not list.
		 */
		public int getPosition(TelemetryType type) {
			return names.indexOf(type.getName());
		}
	}
}
