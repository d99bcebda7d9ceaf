/*
 * Fallback environment with no VM selection: it reports all VMs and a group as selected, no pool
 * selected and every view as showing, and it ignores showVm.
 */
package com.torrenex.web.views.data.common;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.application.events.DataListener;

public class DefaultViewEnvironment implements ViewEnvironment
{
	public VM getSelectedVm()
	{
		return null;
	}

	public boolean isAllVmsSelected()
	{
		return true;
	}

	public boolean isGroupSelected()
	{
		return true;
	}

	public boolean isPoolSelected()
	{
		return false;
	}

	public void showVm(VM vm)
	{
	}

	public boolean isReplaceHistoryTarget(DataListener target)
	{
		return false;
	}

	public boolean isShowing(DataView view)
	{
		return true;
	}
}
