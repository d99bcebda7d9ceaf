/*
 * The content is a DetachForZendeNoForm, with a stability warning placed below it. Once validation
 * passes, onValidated reads the port from the form and sends it with the VM to the remote service
 * through setSamplingInterval. A success notification appears only if that call returns normally.
 * RemoteException is reported as a connection error and SecurityException as a security error,
 * while any other exception propagates.
 */
package com.torrenex.web.views.record;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.common.widgets.WarningLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;

/**
 * Wizard step that asks for a port and then detaches the VM so the ZendeNo agent can be loaded
 * into it.
 */
public class DetachZendeNoAction extends AbstractFieldWizardStep {
	private VM vm;
	/**
	 * Assigned in createContentField, so onValidated depends on the content having been created
	 * first.
	 */
	private DetachForZendeNoForm form;

	public DetachZendeNoAction (VM vm) {
		this.vm = vm;
		// The VM is stored before initWindow() so that it is set when the window is built.
		initWindow();
	}

	@Override
	protected AbstractForm createContentField () {
		form = new DetachForZendeNoForm();
		return form;
	}

	@Override
	protected void buildContent (VerticalLayout layout) {
		// The base class adds the form first, so the warning and spacer appear below it.
		super.buildContent(layout);
		WarningLabel warningLabel = new WarningLabel(
				"<b>Warning:</b> This action will load the <b>native ZendeNo JVMTI library</b> in the select VM. "
						+ "This carries an inherent stability risk and is only intended for solving immediate problems.<br/><br/>"
						+ "The selected VM will be removed from torrenex and <b>will not be monitored again</b> until you restart it.",
				ContentMode.HTML);
		layout.addComponent(warningLabel);
		layout.addComponent(new Spacer());
	}

	@Override
	protected String getTitle () {
		return "Detach VM For ZendeNo";
	}

	@Override
	protected DialogHeader getHeader () {
		return new DialogHeader("zendeno.svg", "Detach VM for attaching with ZendeNo",
				"The selected VM will be removed from torrenex and the profiling agent will be loaded, so you can attach with the ZendeNo GUI.");
	}

	@Override
	protected String getDefaultWidth () {
		return "50em";
	}

	@Override
	protected void onValidated () {
		super.onValidated();
		// In automatic mode this is 0; in manual mode it is whatever number the user entered.
		int port = form.getPort();
		try {
			getApp().getRemoteService().setSamplingInterval(vm, port);
			Notification.show("The detach request for ZendeNo has been processed");
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		} catch (SecurityException e) {
			UiUtils.showSecurityError(e);
		}
	}
}
