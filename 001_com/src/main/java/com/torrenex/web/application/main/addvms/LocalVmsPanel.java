/*
 * Builds the instructions dialog for VMs on the server's own machine as one HTML label. Its
 * -javaagent parameter holds the agent jar path reported by the remote service. A keyStore option
 * is added when SSL is enabled, and a port option when agentPort differs from 8847. Any
 * RemoteException while building skips the rest of the content and shows a connection error
 * instead.
 */
package com.torrenex.web.application.main.addvms;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.server.Settings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.rmi.RemoteException;

/** Instructions for adding locally running VMs */
public class LocalVmsPanel extends AbstractVmDialog {
	public static final String instructionsLabelId = "instructionsLabel";

	@Override
	protected void buildContent(VerticalLayout content) {
		try {
			content.addComponent(new Spacer());
			StringBuilder sb = new StringBuilder();
			sb.append("Add the VM parameter<div class=\"quoted-text\">\"-javaagent:");
			sb.append(NameFormatter.formatPath(getApp().getRemoteService().getAgentJarPath()));
			// Tracks whether any option has been appended after the jar path; each appendSeparator
			// and appendPoolHelp call receives it. For example, with SSL off and the default port
			// it stays false all the way through.
			boolean andAppended = false;
			if (getApp().getRemoteService().isVmUseSsl()) {
				appendSeparator(sb, andAppended);
				andAppended = true;
				sb.append("keyStore=");
				// getDataDirectory() returns null after a connection error, and a File with a null
				// parent treats the child as a plain relative path.
				sb.append(new File(getDataDirectory(), "ssl/agent.ks"));
			}
			// The agent connects to port 8847 unless told the server's agentPort.
			int agentPort = Settings.getInt("agentPort", 8847);
			if (agentPort != 8847) {
				appendSeparator(sb, andAppended);
				andAppended = true;
				sb.append("port=").append(agentPort);
			}
			sb.append("\"</div>to the Java invocation in your start script.<br/><br/><b>Enhancement:</b> To give the VM a proper name and a group, append<div class=\"quoted-text\">");
			appendSeparator(sb, andAppended);
			sb.append("name=[a name for the VM],group=[an optional group name for the VM]</div>to the above VM parameter");
			appendPoolHelp(sb, andAppended);
			Label instructions = new WideLabel(sb.toString(), ContentMode.HTML);
			instructions.setId(instructionsLabelId);
			content.addComponent(instructions);
			content.addComponent(new Spacer());
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	@Override
	protected String getTitle() {
		return "Add Locally Running VMs To torrenex";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("vm_actions.svg", 
			"How to add locally running VMs to torrenex", 
			"Monitoring a VM is easy. Just add a VM parameter to your start script.");
	}

	public File getDataDirectory() {
		try {
			return TorrenexApplication.getInstance().getRemoteService().getDataDirectory();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
		return null;
	}
}
