/*
 * A handler for a policy trigger that passes the trigger and VM to TriggerHandler and returns the
 * stored trigger cast back to PolicyTrigger.
 */
package com.torrenex.alert;

import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.vmdata.VM;

public class PolicyHandler
	extends TriggerHandler
{

	public PolicyHandler(PolicyTrigger trigger, VM vm)
	{
		super(trigger, vm);
	}

	public PolicyTrigger getPolicyTrigger()
	{
		return (PolicyTrigger) super.getDataTrigger();
	}

	@Override
	public String toString()
	{
		return "handler for " + getPolicyTrigger();
	}

	@Override
	public DataTrigger getDataTrigger()
	{
		return getPolicyTrigger();
	}

}
