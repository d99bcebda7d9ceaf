/*
 * Selection and display state that a DataView queries and delegates to, such as the selected VM
 * and whether a view is showing.
 */
package com.torrenex.web.views.data.common;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.application.events.DataListener;

public interface ViewEnvironment
{
	public VM getSelectedVm();
	public boolean isAllVmsSelected();
	public boolean isGroupSelected();
	public boolean isPoolSelected();
	public void showVm(VM vm);
	public boolean isReplaceHistoryTarget(DataListener target);
	public boolean isShowing(DataView view);
}
