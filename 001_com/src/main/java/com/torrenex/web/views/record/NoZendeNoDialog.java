/*
 * The HTML body is built from the VM's host name and two directories taken from ZendeNoStatus. The
 * Cancel button is hidden, so OK is the only way out. Both objects must be passed in before
 * initWindow() builds the content, because buildMessage reads them.
 */
package com.torrenex.web.views.record;

import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.ProductUrls;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.welneria.framework.events.NameFormatter;

/**
 * Dialog telling the user no ZendeNo installation was found on the VM's host and where to
 * extract one.
 */
public class NoZendeNoDialog extends ButtonDialog {
	private ZendeNoStatus agentInfo;
	private VM vm;
	public NoZendeNoDialog (ZendeNoStatus agentInfo, VM vm) {
		this.agentInfo = agentInfo;
		this.vm = vm;
		initWindow();
	}
	@Override
	protected void buildContent (VerticalLayout layout) {
		// Rendered as HTML, so the host name and directory values are escaped before they are
		// inserted into the markup.
		Label label = new Label(buildMessage(), ContentMode.HTML);
		label.setWidthFull();
		layout.addComponent(label);
		layout.addComponent(new Spacer());
	}
	private String buildMessage () {
		StringBuilder builder = new StringBuilder();
		// A null or empty host name is shown as "localhost".
		String hostName = vm.getHostName();
		builder.append("<br/>")
			.append("On the machine <b>")
			.append(NameFormatter.escapeHtml((hostName == null || hostName.isEmpty()) ? "localhost" : hostName));
		builder.append("</b>, no ZendeNo installation was found.<br/><br/>");
		// The URL constant is inserted unescaped, unlike the host and directory values.
		builder.append("<a target=\"_blank\" href=\"").append(ProductUrls.ZENDENO_TRIAL_URL).append("\">Download</a> the appropriate ZendeNo archive on that machine ");
		builder.append("and extract it in one of the following directories:");
		builder.append("<ul>");
		// These two directories are the places where the user is told to extract the archive.
		builder.append("<li>").append(NameFormatter.escapeHtml(agentInfo.getBootstrapBaseDir())).append("</li>");
		builder.append("<li>").append(NameFormatter.escapeHtml(agentInfo.getTorrenexUserDir())).append("</li>");
		builder.append("</ul>");
		builder.append("Then execute this action again. There is no need to restart the monitored VM.");
		return builder.toString();
	}
	@Override
	protected void configureButtons (ButtonBar buttons) {
		super.configureButtons(buttons);
		// The super call runs first, so only the cancel visibility differs from the base buttons.
		buttons.setCancelVisible(false);
	}
	@Override
	protected String getTitle () {
		return "No ZendeNo Installation found";
	}
	@Override
	protected DialogHeader getHeader () {
		return new DialogHeader("zendeno.svg", "No ZendeNo Installation found", "To use ZendeNo, you have to install it first.");
	}
	@Override
	protected String getDefaultWidth () {
		return "50em";
	}
}
