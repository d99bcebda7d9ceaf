/*
 * Method row for a Payload2 whose class-name column shows the payload's VM, or "[local]" when that
 * is null.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.agent.probe.Payload2;

public class InvocationItem extends AbstractMethodItem { 

	public InvocationItem(Payload2 invocation, boolean showRecordingNames) {
		super(invocation, showRecordingNames, invocation.getVm());
	}
}
