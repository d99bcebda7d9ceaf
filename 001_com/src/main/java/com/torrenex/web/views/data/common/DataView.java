/*
 * Base panel for data views. It stores a display name and a ViewEnvironment, and passes every
 * selection query and showVm on to that environment. The name also serves as toString and as the
 * history target id. Refresh events arrive at refreshTriggered, which calls the subclass's
 * updateData unless the subclass opts into differential updates. Server calls go through the
 * application-wide remote service, and each RemoteException is handed to handleConnectionError.
 */
package com.torrenex.web.views.data.common;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ConfigSection;
import com.torrenex.web.application.events.DataListener;
import com.torrenex.web.application.progress.ProgressHandler;
import com.torrenex.web.views.TelemetryNavigator;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Panel;

import java.rmi.RemoteException;

public abstract class DataView extends Panel implements ConfigSection, DataListener
{
	private String name;
	private ViewEnvironment viewEnvironment;
	private ProgressHandler progressHandler;

	/**
	 * Create the view
	 * @param name The name of the view
	 */
	protected DataView(String name)
	{
		// Without an environment the view sees no selected VM, and it behaves as if all VMs and a
		// group are selected.
		this(name, new DefaultViewEnvironment());
	}

	protected DataView(String name, ViewEnvironment viewEnvironment)
	{
		this.name = name;
		this.viewEnvironment = viewEnvironment;
		addStyleName("light");
		setSizeFull();
	}

	public abstract void updateData();
	
	public VM getSelectedVm()
	{
		return viewEnvironment.getSelectedVm();
	}

	public boolean isShowing(DataView view)
	{
		return viewEnvironment.isShowing(view);
	}
	
	public boolean isAllVmsSelected()
	{
		return viewEnvironment.isAllVmsSelected();
	}

	public boolean isGroupSelected()
	{
		return viewEnvironment.isGroupSelected();
	}

	public boolean isPoolSelected()
	{
		return viewEnvironment.isPoolSelected();
	}

	public void showVm(VM vm)
	{
		viewEnvironment.showVm(vm);
	}

	public ViewEnvironment getViewEnvironment()
	{
		return viewEnvironment;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The id of the view in the browser history and the view tree of the navigator.
	 */
	public String getHistoryTargetId()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public void refreshTriggered()
	{
		// A view that returns true from isDifferentialUpdate gets no updateData call from a
		// refresh trigger.
		if (!isDifferentialUpdate())
			updateData();
	}

	protected ProgressHandler getProgressHandler()
	{
		// The handler is created lazily around whatever getContent() returns on the first call, so
		// call this only after setContent; a later change of content keeps the old target.
		if (progressHandler == null)
			progressHandler = new ProgressHandler(getContent(), Alignment.MIDDLE_CENTER, 0, 50);
		return progressHandler;
	}

	protected boolean isDifferentialUpdate()
	{
		return false;
	}

	public void vmSelectionChanged()
	{
	}

	protected AgentService getServerConnection()
	{
		return TorrenexApplication.getInstance().getRemoteService();
	}

	public long getCurrentTime()
	{
		try
		{
			return getServerConnection().getServerTime();
		}
		catch (RemoteException e)
		{
			// On failure the error is shown and 0 is returned, so callers get a time of 0 instead
			// of an exception.
			handleConnectionError(e);
			return 0;
		}
	}

	protected void handleConnectionError(RemoteException e)
	{
		TorrenexApplication.showConnectionError(e);
	}

	public FontIcon getViewIcon()
	{
		return null;
	}

	public TelemetryNavigator findViewPanel()
	{
		return TelemetryNavigator.forComponent(this);
	}

	@Override
	public boolean isHistoryEnabled()
	{
		return true;
	}

	@Override
	public boolean isReplaceHistoryTarget(DataListener target)
	{
		return getViewEnvironment().isReplaceHistoryTarget(target);
	}

	@Override
	public DataListener getDelegateHistoryTarget()
	{
		return this;
	}
	
	public void select()
	{
	}
	
	public VmIdentifier getSelectedVmIdentifier() 
	{
		final VM selectedVm = getSelectedVm();
		// A null selection, as with the default environment, maps to the root group identifier.
		if (selectedVm == null)
			return VmIdentifier.ROOT_GROUP_IDENTIFIER;
		else
			return selectedVm.getQualifiedIdentifier();
	}
	
	public void deactivated()
	{
	}
}
