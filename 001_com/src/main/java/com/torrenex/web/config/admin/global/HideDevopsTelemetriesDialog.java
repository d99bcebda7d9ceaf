/*
 * Dialog for choosing which Devops telemetries are hidden. While building, it asks the remote
 * service for custom telemetry identifiers of type DEVOPS and for feature names, puts all of them
 * into one sorted list of choices, and preselects every feature name on the hidden side of a
 * two-column selector. On OK it sends one flag per offered name: false for names on the hidden
 * side, true for the rest.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HideDevopsTelemetriesDialog extends ButtonDialog {
	
	private TwinColSelect<String> telemetrySelector;
	/**
	 * Every name offered in the selector, sorted; also the full set of names sent on OK.
	 */
	private List<String> availableNames;
	/**
	 * Names preselected as hidden; the TreeSet keeps them ordered.
	 */
	private Set<String> hiddenNames;

	public HideDevopsTelemetriesDialog() {
		initWindow();
	}

	@Override
	protected void buildContent(VerticalLayout contentLayout) {
		contentLayout.setSpacing(true);
		// The lists must be loaded first, because the selector takes availableNames as its items.
		loadTelemetries();
		telemetrySelector = new TwinColSelect<>(null, availableNames);
		telemetrySelector.setLeftColumnCaption("Displayed telemetries");
		telemetrySelector.setRightColumnCaption("Hidden telemetries");
		telemetrySelector.setSizeFull();
		// Setting the value to the hidden names places them in the right-hand column.
		telemetrySelector.setValue(hiddenNames);
		contentLayout.addComponent(telemetrySelector);
		contentLayout.setExpandRatio(telemetrySelector, 1);
	}

	private void loadTelemetries() {
		availableNames = new ArrayList<String>();
		hiddenNames = new TreeSet<String>();
		try {
			for (CustomTelemetryNodeIdentifier identifier: getRemoteService().getCustomTelemetryInfo().getCustomTelemetryNodeIdentifiers()) {
				if (identifier.getType() == CustomTelemetryNodeIdentifier.Type.DEVOPS) {
					availableNames.add(identifier.getName());
				}
			}
			for (String name : getRemoteService().getFeatureNames()) {
				// hidden telemetries are offered as well and preselected as hidden
				availableNames.add(name);
				hiddenNames.add(name);
			}
		} catch (RemoteException ex) {
			// Names loaded before the error are kept and still offered.
			TorrenexApplication.showConnectionError(ex);
		}
		// Sorted after both loops, so devops names and feature names are mixed in alphabetical
		// order.
		Collections.sort(availableNames);
	}

	private AgentService getRemoteService() {
		return TorrenexApplication.getInstance().getRemoteService();
	}

	@Override
	protected String getTitle() {
		return "Hide Devops telemetries";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("hide.svg", "Hide selected Devops telemetries", "Telemetries that have been added with the @Telemetry annotation in your code can be hidden if they are no longer required.");
	}

	@Override
	protected String getDefaultWidth() {
		return "60em";
	}
	
	@Override
	public void onOk() {
		// The base OK handling runs before the flags are sent.
		super.onOk();
		// Starts with all offered names, and each hidden name is removed below, leaving the
		// displayed ones. For example, offered {A, B, C} with {B} hidden gives changes {A=true,
		// B=false, C=true}.
		Set<String> visible = new HashSet<String>(availableNames);
		Set<String> selected = getSelectedHidden();
		Map<String, Boolean> changes = new HashMap<String, Boolean>();
		for (String name: selected) {
			changes.put(name, false);
			visible.remove(name);
		}
		for (String name: visible) {
			changes.put(name, true);
		}
		try {
			// The full map is sent each time, not only the names whose state changed.
			getRemoteService().setFeatureFlags(changes);
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}
	
	private Set<String> getSelectedHidden() {
		// Returns the names in the right-hand, hidden column.
		return telemetrySelector.getValue();
	}

}
