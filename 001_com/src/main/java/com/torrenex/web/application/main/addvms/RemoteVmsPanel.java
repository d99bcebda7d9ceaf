/*
 * Builds the instructions dialog for VMs on other machines as numbered steps: download the agent,
 * copy it (the wording depends on whether the server secures VM communication with SSL), and add
 * the -javaagent parameter. The first step holds a select of ArchiveFileType values and a Download
 * button. Every change of selection replaces the ResourceDownloader on the button so that it
 * serves the selected file, read either from a local file or through an rmiio remote stream. In
 * demo mode no downloader is attached.
 */
package com.torrenex.web.application.main.addvms;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.RemoteRetry;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.download.DownloadStreamResource;
import com.torrenex.web.common.download.FileDownloadResource;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.common.download.TempFileResource;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.data.HasValue;
import com.vaadin.server.ConnectorResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.rmi.RemoteException;

/** Instructions for adding VMs on other machines, with agent download */
public class RemoteVmsPanel extends AbstractVmDialog {
	public static final String instructionsLabelId = "instructionsLabel";
	public static final String downloadButtonId = "downloadButton";
	public static final String showUrlButtonId = "showUrlButton";
	public static final String agentSelectId = "agentSelect";
	private Button downloadButton;
	private EnumShortNameSelect<ArchiveFileType> agentSelect;
	private ResourceDownloader downloadExtension;
	/**
	 * Pre-incremented by addStep, so steps are numbered from 1 in the order they are added.
	 */
	private int stepCount;
	
	@Override
	protected void buildContent(VerticalLayout content) {
		content.addComponent(new Spacer());
		addAgentDownload(addStep("Download the agent", content));
		try {
			// If this call throws, the copy step is skipped and the parameter step becomes Step 2.
			if (getApp().getRemoteService().isVmUseSsl()) {
				addStep("Copy the agent to the machine where the VM is running"
						+ "<br/><br/>For this torrenex server, communication has been secured. "
						+ "The server certificate <b>agent.ks</b> is located next to torrenex.jar.", 
					content);
			} else {
				addStep("Copy the agent to the machine where the VM is running"
						+ "<br/><br/>The location of the file <b>torrenex.jar</b> is referenced in the next step.", 
					content);
			}
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Add the VM parameter<div class=\"quoted-text\">-javaagent:[path to torrenex.jar]=server=[IP address or name of torrenex server],name=[a name for the VM],group=[an optional group name for the VM]</div>to the Java invocation in your start script.");
		// true, because the shown parameter already carries the server, name and group options.
		appendPoolHelp(sb, true);
		addStep(sb.toString(), content, instructionsLabelId);
	}
	
	private void addAgentDownload(HorizontalLayout parent) {
		parent.setSizeUndefined();
		agentSelect = EnumShortNameSelect.of(ArchiveFileType.class);
		agentSelect.setId(agentSelectId);
		// refreshDownloadExtension also runs once at the end of this method, so the initial
		// selection gets a downloader before any change.
		agentSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> refreshDownloadExtension());
		downloadButton = new Button("Download");
		downloadButton.setId(downloadButtonId);
		// In demo mode the click only shows a notice, since refreshDownloadExtension attaches no
		// downloader then.
		if (TorrenexApplication.getInstance().isDemoMode()) {
			downloadButton.addClickListener((Button.ClickListener & Serializable) e -> UiUtils.showNotificationLater("This operation is restricted in demo mode.", null));
		}
		UiUtils.addCentered(agentSelect, parent);
		UiUtils.addCentered(downloadButton, parent);
		// The Show URL button exists only in integration tests and passes the current
		// downloadExtension to the application's openDownload.
		if (TorrenexApplication.getInstance().isIntegrationTest()) {
			Button showUrlButton = new Button("Show URL");
			TorrenexApplication.getInstance().registerComponent(showUrlButton);
			showUrlButton.setId(showUrlButtonId);
			showUrlButton.addClickListener((Button.ClickListener & Serializable) e -> getApp().openDownload(downloadExtension));
			UiUtils.addCentered(showUrlButton, parent);
		}
		
		refreshDownloadExtension();
	}

	/** Sets the download extension to the currently selected resource */
	private void refreshDownloadExtension() {
		// Removing the previous extension first keeps at most one downloader on the button.
		if (downloadExtension != null) {
			downloadButton.removeExtension(downloadExtension);
		}
		if (!TorrenexApplication.getInstance().isDemoMode()) {
			// The anonymous resource asks createResource() for its delegate and
			// getSelectedFileName() for its name; both read agentSelect's current value when they
			// run.
			downloadExtension = new ResourceDownloader(new TempFileResource() {
				@Override
				protected ConnectorResource createDelegate() {
					return createResource();
				}

				public String getFilename() {
					return getSelectedFileName();
				}
			});
			downloadExtension.extend(downloadButton);
		}
	}

	/** @return the file name to download */
	private String getSelectedFileName() {
		return agentSelect.getValue().getFileName();
	}

	/** @return the resource that streams the agent file */
	private ConnectorResource createResource() {
		try {
			AgentService remoteService = getApp().getRemoteService();
			ArchiveFile af = remoteService.getArchiveFile(agentSelect.getValue());
			ConnectorResource connectorResource;
			// A local service exposes the archive as a file on this machine. Otherwise the bytes
			// come through the remote stream, using the size reported by the ArchiveFile.
			if (remoteService.isLocal()) {
				connectorResource = new FileDownloadResource(af.getFile(), getSelectedFileName());
			} else {
				connectorResource = new DownloadStreamResource(() -> {
					try {
						// RemoteRetry.NEVER makes a failed remote read fail at once instead of
						// being retried.
						return RemoteInputStreamClient.wrap(af.getRemoteInputStream(), RemoteRetry.NEVER);
					} catch (IOException e) {
						e.printStackTrace();
						// The download fails with a notice when the remote stream cannot be opened.
						Notification.show("Error", "The file " + getSelectedFileName() + " is not available on the server", Notification.Type.ERROR_MESSAGE);
						throw new UncheckedIOException(e);
					}
				}, af.getFileSize(), getSelectedFileName());
			}
			return connectorResource;
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return null;
		} catch (SecurityException e) {
			UiUtils.showSecurityError(e);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Notification.show("Error", "The file " + getSelectedFileName() + " is not available on the server", Notification.Type.ERROR_MESSAGE);
		}
		return null;
	}

	/**
	 * Adds an instructions step
	 * 
	 * @param text HTML
	 * @param content parent
	 * @return the step layout for further customization
	 */
	private HorizontalLayout addStep(String text, VerticalLayout content) {
		return addStep(text, content, null);
	}
	
	/**
	 * Adds an instructions step
	 * 
	 * @param text HTML
	 * @param content parent
	 * @param textLabelId ID for the label displaying instruction text
	 * @return the step layout for further customization
	 */
	private HorizontalLayout addStep(String text, VerticalLayout content, String textLabelId) {
		// Each step is a row made of a bold step label and an expanding text column, with margins
		// only at the top and bottom.
		HorizontalLayout hl = new HorizontalLayout();
		hl.setWidthFull();
		hl.setMargin(new MarginInfo(true, false, true, false));
		Label stepLabel = new Label("<b>Step " + ++stepCount + "</b>:", ContentMode.HTML);
		// Text containing <br/> spans several lines, so the label and text are added with the
		// default top alignment. One-line text, such as "Download the agent", is centered
		// vertically next to the label.
		boolean isOneLine = !text.contains("<br/>");
		if (isOneLine) {
			UiUtils.addCenteredLabel(stepLabel, hl);
		} else {
			hl.addComponent(UiUtils.withUndefinedSize(stepLabel));
		}
		VerticalLayout vl = new VerticalLayout();
		vl.setMargin(false);
		vl.setWidthFull();
		Label textLabel = new Label(text, ContentMode.HTML);
		textLabel.setWidthFull();
		if (textLabelId != null) {
			textLabel.setId(textLabelId);
		}
		vl.addComponent(textLabel);
		vl.setExpandRatio(textLabel, 1);
		if (isOneLine) {
			UiUtils.addCentered(vl, hl);
		} else {
			hl.addComponent(vl);
		}
		hl.setExpandRatio(vl, 1);
		content.addComponent(hl);
		return hl;
	}

	@Override
	protected String getTitle() {
		return "Add VMs To torrenex";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("vm_actions.svg", 
			"How to add more VMs to torrenex", 
			"Monitoring a VM is easy. Just add a VM parameter to your start script. The necessary agent files can be downloaded below");
	}
}
