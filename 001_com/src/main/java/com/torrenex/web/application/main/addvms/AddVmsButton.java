/*
 * Header button that opens a panel for adding monitored VMs, and shows a notification instead to
 * users below the PROFILER access level. When the application allows the client machine, the user
 * first chooses between this machine and a remote one. Otherwise the remote panel opens directly.
 */
package com.torrenex.web.application.main.addvms;

import com.torrenex.data.user.AccessLevel;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.ui.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddVmsButton extends Button {

	public static final String ADD_VMS_BUTTON_ID = "addVmsButton";
	public static final String THIS_MACHINE_OPTION = "This Machine";
	public static final String REMOTE_MACHINE_OPTION = "Remote Machine";

	public AddVmsButton() {
		super("Add VMs");
		setIcon(IconSet.ADD_VMS);
		setId(ADD_VMS_BUTTON_ID);
		addStyleName("wide-header-button");
		addClickListener((ClickListener & Serializable) event -> {
			if (!TorrenexApplication.getInstance().getUser().getAccessLevel().isAtLeast(AccessLevel.PROFILER)) {
				UiUtils.showNotificationLater("You must at least have an access level of \"" + AccessLevel.PROFILER + "\" to add new VMs", null);
			} else {
				if (TorrenexApplication.getInstance().isClientAllowed()) {
					List<String> options = new ArrayList<>();
					options.add(THIS_MACHINE_OPTION);
					options.add(REMOTE_MACHINE_OPTION);
					options.add("Cancel");
					// The callback gets the index of the chosen option, so the order of the
					// options list matters. 0 opens the local panel, 1 opens the remote panel, and
					// 2 (Cancel) or any other index does nothing.
					UiUtils.showListConfirmDialog("Local Or Remote", "Is the VM that should be monitored located on a remote machine or on this machine?", options, i -> {
						if (i == 0) {
							new LocalVmsPanel().open();
						} else if (i == 1) {
							new RemoteVmsPanel().open();
						}
					});
				} else {
					new RemoteVmsPanel().open();
				}
			}
		});
	}

}
