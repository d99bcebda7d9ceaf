package com.torrenex.web.upload;

import com.torrenex.web.common.dialog.FormDialog;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

/**
 * Dialog with one upload button; the uploaded file goes to the handler and the dialog closes.
 * Subclasses call initWindow after their own fields are set.
 */
public abstract class UploadDialog extends FormDialog implements UploadHandler {

	private final UploadHandler handler;

	protected UploadDialog(UploadHandler handler) {
		this.handler = handler;
	}

	/**
	 * For dialogs that handle the upload themselves by overriding handleUpload.
	 */
	protected UploadDialog() {
		this(null);
	}

	@Override
	public void handleUpload(UploadWrapper upload) {
		handler.handleUpload(upload);
	}

	protected String getButtonCaption() {
		return "Upload";
	}

	@Override
	protected void buildContent(VerticalLayout content) {
		UploadWrapper wrapper = new UploadWrapper();
		Upload upload = new Upload(null, new UploadReceiver(wrapper));
		upload.setButtonCaption(getButtonCaption());
		upload.addSucceededListener(event -> {
			dismiss();
			handleUpload(wrapper);
		});
		upload.addFailedListener(event -> {
			if (wrapper.getUploadFile() != null) {
				wrapper.getUploadFile().delete();
			}
			Notification.show("The upload failed", Notification.Type.ERROR_MESSAGE);
		});
		content.addComponent(upload);
	}
}
