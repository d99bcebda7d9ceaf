/*
 * Lets an administrator download the whole server configuration as one XML file and upload one to
 * replace it. Export bytes are fetched from the remote AgentService inside the download resource.
 * An uploaded file is parsed by the server, kept in pendingConfig and flagged as a modification,
 * and it is sent back only when applyPendingConfig runs. The import button opens a dialog that
 * hands the uploaded file to handleUpload on this tab. In integration tests, a sampling extension
 * also receives the export download URL each time the tab is attached.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.welneria.framework.io.FileUtils;
import com.torrenex.data.config.external.ExternalConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.download.DownloadStreamResource;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.common.download.TempFileResource;
import com.torrenex.web.common.selector.actions.SamplingExtension;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.upload.UploadHandler;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.server.ConnectorResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.security.auth.login.CredentialException;

public class ExportImportTab extends Panel implements UploadHandler {

	public static final String EXPORT_BUTTON_ID = "exportButton";
	public static final String IMPORT_BUTTON_ID = "importButton";
	
	private ModifiedListener context;
	/**
	 * Parsed upload waiting to be sent to the server; null when nothing has been uploaded or after
	 * it was applied.
	 */
	private ServerInitConfig pendingConfig;
	/**
	 * Created only in integration tests and null otherwise, which attach checks before using it.
	 */
	private SamplingExtension selector;
	/**
	 * Kept in a field because attach needs it to resolve the download URL for the selector.
	 */
	private ExportDownload exportLink;

	public ExportImportTab(ModifiedListener context) {
		this.context = context;
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(createExportPanel());
		layout.addComponent(createImportPanel());
		setContent(layout);		
	}
	
	private Panel createExportPanel() {
		Panel result = new Panel("Export");
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(new WideLabel("The entire configuration, including users, license keys, global configuration as well as the VM group configuration can be downloaded as a single file."));
		Button button = new Button("Export Configuration");
		button.setId(EXPORT_BUTTON_ID);
		exportLink = new ExportDownload();
		// The downloader extends the button, so clicking it starts the file download.
		exportLink.extend(button);
		layout.addComponent(button);
		if (TorrenexApplication.getInstance().isIntegrationTest()) {
			selector = new SamplingExtension();
			layout.addComponent(selector.getComponent());
		}
		layout.addComponent(new WideLabel("The config file can be imported below, at startup by placing it in the installation directory, or at installation time by placing it next to the installer.<br/>It is possible to export and import selected VM group configurations in the \"Recording & Triggers\" panel.", ContentMode.HTML));
		result.setContent(layout);
		return result;
	}

	@Override
	public void attach() {
		super.attach();
		if (selector != null) {
			// This runs on every attach, and the URL is resolved here rather than while the panel
			// is being built.
			selector.setDownloadLink(TorrenexApplication.getInstance().resolveDownloadUrl(exportLink));
		}
	}

	private Panel createImportPanel() {
		Panel result = new Panel("Import");
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(new WideLabel("The entire configuration, including users, license keys, global configuration as well as the VM group configuration will be overwritten by the imported file.", ContentMode.HTML));
		Button button = new Button("Import Configuration");
		button.setId(IMPORT_BUTTON_ID);
		@SuppressWarnings("serializable")
		Button.ClickListener listener = event -> new ImportConfigDialog(this).open();
		button.addClickListener(listener);
		layout.addComponent(button);
		result.setContent(layout);
		return result;
	}
	
	private byte[] exportConfigBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The server writes its current configuration into the in-memory stream.
			getRemoteService().getServerInitConfig().export(bos);
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		} catch (IOException ex) {
			Notification.show("An error occurred", ex.getMessage(), Notification.Type.ERROR_MESSAGE);
		}
		// On a remote or I/O failure the error is shown and whatever was written so far is
		// returned, possibly an empty array.
		return bos.toByteArray();
	}
	
	private AgentService getRemoteService() {
		return TorrenexApplication.getInstance().getRemoteService();
	}

	/**
	 * Does nothing unless a configuration has been uploaded. pendingConfig is cleared once the
	 * server accepts it, so applying again does not resend the same configuration.
	 */
	public void applyPendingConfig() {
		if (pendingConfig != null) {
			try {
				getRemoteService().setServerInitConfig(pendingConfig);
				pendingConfig = null;
			} catch (RemoteException ex) {
				// On either failure pendingConfig is kept, so a later call tries to send it again.
				TorrenexApplication.showConnectionError(ex);						
			} catch (CredentialException ex) {
				Notification.show("An error occurred", ex.getMessage(), Notification.Type.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public void handleUpload(UploadWrapper uploadWrapper) {
		File uploadFile = uploadWrapper.getUploadFile();
		try {
			byte[] bytes = FileUtils.readBytes(uploadFile);
			// Parsing happens on the server; a file that is not a known config type fails here or
			// in the class check below.
			ExternalConfig config = getRemoteService().parseExternalConfig(bytes);
			if (config instanceof ServerInitConfig) {
				pendingConfig = (ServerInitConfig) config;
				// This flags an unsaved change to the listener; a later upload simply replaces
				// pendingConfig.
				context.modified();
				Notification.show("The server configuration will be overwritten when you click on \"Apply Changes\"");
			} else {
				// Thrown so that a parsed config of another type, or null, lands in the same catch
				// as read and parse errors.
				throw new RuntimeException("unexpected config class: " + (config != null ? config.getClass().getName() : "null"));
			}
		} catch (Exception ex) {
			// Every failure, including file read and remote errors, is reported as a format
			// problem, and pendingConfig keeps its previous value.
			Notification.show("The selected file does not have the expected format.", Notification.Type.ERROR_MESSAGE);
		}
	}

	/**
	 * An inner, non-static class, so the resource can call exportConfigBytes on this tab.
	 */
	private class ExportDownload extends ResourceDownloader {
		public ExportDownload() {
			super(new TempFileResource() {
				@Override
				protected ConnectorResource createDelegate() {
					// Config bytes are fetched inside createDelegate, not when the tab is built.
					return new DownloadStreamResource(exportConfigBytes(), getFilename());
				}

				public String getFilename() {
					return "torrenex_server_config.xml";
				}
			});
		}
	}

}
