package com.torrenex.web.config.recording.telemetries.mbeans;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.config.common.mbean.attributes.ObjectAttributeTreeItem;
import com.torrenex.web.config.common.vmselect.SelectionMode;
import com.torrenex.web.config.common.vmselect.VmSelector;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.zendeno.mbean.CustomTelemetryPaths;
import com.zendeno.mbean.ParentLookup;

import java.util.Set;

/**
 * Picks a numeric MBean attribute of a connected JVM for a custom telemetry line; the JVM chosen
 * last is offered again the next time.
 */
public class MBeanBrowser {

	/**
	 * Receives the object name of the MBean and the escaped path of the chosen value.
	 */
	public interface AttributeListener {
		void attributeSelected(String beanName, String attributePath);
	}

	private static final ParentLookup<ObjectAttributeTreeItem> PARENTS = node -> {
		HierarchyItem parent = node.getParent();
		return parent instanceof ObjectAttributeTreeItem ? (ObjectAttributeTreeItem) parent : null;
	};

	private VM vm;

	public void selectAttribute(AttributeListener listener) {
		new AttributeDialog(listener).open();
	}

	private class AttributeDialog extends ButtonDialog {

		private final AttributeListener listener;
		private com.torrenex.web.config.common.mbean.MBeanBrowser browser;

		AttributeDialog(AttributeListener listener) {
			this.listener = listener;
			initWindow();
		}

		@Override
		protected String getTitle() {
			return "Choose MBean Attribute";
		}

		@Override
		protected DialogHeader getHeader() {
			return new DialogHeader("detail.svg", "Choose an MBean attribute", "Choose a connected JVM, then a numeric value of one of its MBeans.");
		}

		@Override
		protected String getDefaultWidth() {
			return "60em";
		}

		@Override
		protected void buildContent(VerticalLayout content) {
			VmSelector vmSelector = new VmSelector(SelectionMode.SINGLE, VmFilter.CONNECTED);
			browser = new com.torrenex.web.config.common.mbean.MBeanBrowser();
			browser.setHeight("500px");
			vmSelector.setChangeListener(() -> {
				vm = vmSelector.getSelectedVm();
				browser.setVm(vm);
			});
			content.addComponent(vmSelector);
			content.addComponent(browser);
			if (vm != null) {
				vmSelector.setVm(vm);
				browser.setVm(vm);
			}
		}

		@Override
		public void onOk() {
			String beanName = browser.getSelectedMBeanName();
			Set<ObjectAttributeTreeItem> selected = browser.getMbeanView() == null ? Set.of()
					: browser.getMbeanView().getAttributesView().getTree().getSelectedItems();
			if (beanName == null || selected.isEmpty()) {
				Notification.show("Please select an attribute", Notification.Type.WARNING_MESSAGE);
				return;
			}
			ObjectAttributeTreeItem item = selected.iterator().next();
			String error = CustomTelemetryPaths.validateValueType(item, PARENTS);
			if (error != null) {
				Notification.show(error, Notification.Type.WARNING_MESSAGE);
				return;
			}
			listener.attributeSelected(beanName, CustomTelemetryPaths.buildPath(item, PARENTS));
			super.onOk();
		}
	}
}
