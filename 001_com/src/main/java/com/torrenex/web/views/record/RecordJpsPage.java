/*
 * createAction picks the ZendeNo action from the view settings. The wizard shows a recording form
 * followed by JpsRecordingHelp. On completion, the inherited wizardCompleted calls recordAction,
 * which casts the action back to RecordJpsAction and passes it to runJpsAction. Each override
 * takes the base RecordArtifactAction type, so each cast depends on createAction returning the JPS
 * action.
 */
package com.torrenex.web.views.record;

import com.torrenex.data.config.triggers.actions.RecordArtifactAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.wizard.SelectorWizardStep;
import com.torrenex.web.config.recording.actions.RecordJpsForm;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Recording wizard that produces a ZendeNo snapshot, using the raw RecordActionPage type.
 */
public class RecordJpsPage extends RecordActionPage {

	public RecordJpsPage (VM vm) {
		super(vm);
	}

	protected RecordJpsAction getJpsAction (VmPanelSettings settings) {
		// Returns the action held by the settings, so edits in the wizard are made on that object.
		return settings.getRecordJpsAction();
	}

	protected void recordJps (AgentService recorder, VM vm, RecordJpsAction action) throws RemoteException {
		// RemoteException is not caught here; RecordActionPage reports it as a connection error.
		recorder.runJpsAction(vm, action);
	}

	@Override
	protected String getTitle () {
		return "Record Data";
	}

	@Override
	protected DialogHeader getHeader () {
		return new DialogHeader("record_data.svg", "Configure recording options",
				"A ZendeNo snapshot is delivered to your inbox after data recording has completed.");
	}

	@Override
	protected void addSteps (List pages, SelectionHost selectionHost) {
		// The options form comes first, and the message page with the JVMTI warning comes last.
		pages.add(new SelectorWizardStep(new RecordJpsForm(true), "Recording", selectionHost));
		pages.add(new JpsRecordingHelp());
	}

	@Override
	protected void recordAction (AgentService recorder, VM vm, RecordArtifactAction action) throws RemoteException {
		recordJps(recorder, vm, (RecordJpsAction) action);
	}

	@Override
	protected RecordArtifactAction createAction (VmPanelSettings settings) {
		return getJpsAction(settings);
	}
}
