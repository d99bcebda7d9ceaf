/*
 * Base wizard for recording actions. The constructor obtains the action from the VM panel view
 * settings through createAction, then builds the window. When the wizard completes, recordAction
 * runs that action on the VM through the remote service and reports connection or security errors.
 */
package com.torrenex.web.views.record;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.config.triggers.actions.RecordArtifactAction;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.selector.wizard.AbstractListWizardStep;

import java.rmi.RemoteException;

public abstract class RecordActionPage<T extends RecordArtifactAction> extends AbstractListWizardStep {
	private VM vm;
	private T action;
	public RecordActionPage (VM vm) {
		this.vm = vm;
		// createAction runs inside the constructor, before subclass fields are initialized, so
		// overrides may use only the settings argument.
		action = createAction(TorrenexApplication.getInstance().getViewSettings().getVmPanelSettings());
		// The action is set before initWindow(), since getSelectorBean returns it to the wizard
		// steps.
		initWindow();
	}
	protected abstract void recordAction (AgentService recorder, VM vm, T action) throws RemoteException;
	protected abstract T createAction (VmPanelSettings settings);
	protected T getAction () {
		return action;
	}
	@Override
	public void wizardCompleted (WizardCompletedEvent event) {
		super.wizardCompleted(event);
		// The remote service is looked up when the wizard completes, not when it is built.
		AgentService recorder = getRecorder();
		try {
			recordAction(recorder, vm, action);
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		} catch (SecurityException e) {
			UiUtils.showSecurityError(e);
		}
	}
	private AgentService getRecorder () {
		return TorrenexApplication.getInstance().getRemoteService();
	}
	@Override
	protected String getWizardHeight () {
		return null;
	}
	@Override
	protected Bean getSelectorBean () {
		// The selector steps edit this action, which is the same object later passed to
		// recordAction.
		return getAction();
	}
}
