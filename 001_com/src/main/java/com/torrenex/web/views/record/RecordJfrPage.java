/*
 * Records a JDK Flight Recorder snapshot. The page extends the raw RecordActionPage, so its
 * overrides take RecordArtifactAction and cast to RecordJfrAction. createAction takes the JFR
 * action from the view settings. addSteps places the recording form first and the help message
 * second. When the wizard completes, recordAction passes the action to runJfrAction on the remote
 * service.
 */
package com.torrenex.web.views.record;

import com.torrenex.data.config.triggers.actions.RecordArtifactAction;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.wizard.SelectorWizardStep;
import com.torrenex.web.config.recording.actions.RecordJfrForm;

import java.rmi.RemoteException;
import java.util.List;

public class RecordJfrPage extends RecordActionPage {
	public RecordJfrPage (VM vm) {
		super(vm);
	}
	/**
	 * The returned object is the action held by the view settings, not a new one.
	 */
	protected RecordJfrAction getJfrAction (VmPanelSettings settings) {
		return settings.getRecordJfrAction();
	}
	protected void recordJfr (AgentService recorder, VM vm, RecordJfrAction action) throws RemoteException {
		recorder.runJfrAction(vm, action);
	}
	@Override
	protected String getTitle () {
		return "Record JFR Snapshot";
	}
	@Override
	protected DialogHeader getHeader () {
		return new DialogHeader("record_data.svg", "Configure recording options",
				"A JDK Flight Recorder snapshot is delivered to your inbox after data recording has completed.");
	}
	@Override
	protected void addSteps (List pages, SelectionHost selectionHost) {
		pages.add(new SelectorWizardStep(new RecordJfrForm(true), "Recording", selectionHost));
		pages.add(new JfrRecordingHelp());
	}
	@Override
	protected void recordAction (AgentService recorder, VM vm, RecordArtifactAction action) throws RemoteException {
		// This cast holds because the action always comes from createAction, which returns a
		// RecordJfrAction.
		recordJfr(recorder, vm, (RecordJfrAction) action);
	}
	@Override
	protected RecordArtifactAction createAction (VmPanelSettings settings) {
		return getJfrAction(settings);
	}
}
