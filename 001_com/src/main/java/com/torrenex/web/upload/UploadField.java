package com.torrenex.web.upload;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.DialogAction;
import com.vaadin.ui.Component;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;

/**
 * Upload button of an edit form: the uploaded file fills the edited UploadWrapper, and a finished
 * upload confirms the dialog around the form.
 */
public class UploadField {

	private final Upload upload;
	private final ProgressBar progress = new ProgressBar();
	private AbstractEditForm<?> form;

	public UploadField(UploadWrapper bean, AbstractEditForm<?> form, String caption) {
		this.form = form;
		upload = new Upload(null, new UploadReceiver(bean));
		upload.setButtonCaption(caption);
		progress.setVisible(false);
		progress.setWidthFull();
		upload.addStartedListener(event -> progress.setVisible(true));
		upload.addProgressListener((readBytes, contentLength) -> {
			if (contentLength > 0) {
				progress.setValue((float) readBytes / contentLength);
			}
		});
		upload.addFailedListener(event -> {
			progress.setVisible(false);
			if (bean.getUploadFile() != null) {
				bean.getUploadFile().delete();
			}
		});
		upload.addSucceededListener(event -> {
			progress.setVisible(false);
			DialogAction dialog = UiUtils.findAncestorOfClass(this.form, DialogAction.class);
			if (dialog != null) {
				dialog.onOk();
			}
		});
	}

	public void setForm(AbstractEditForm<?> form) {
		this.form = form;
	}

	public Upload getUpload() {
		return upload;
	}

	public Component getProgressComponent() {
		return progress;
	}
}
