package com.torrenex.web.upload;

import com.torrenex.web.common.dialog.FormDialog;
import com.vaadin.ui.VerticalLayout;

/**
 * Dialog with an upload button; the upload starts right after the file is chosen and, once it has
 * finished, is handed to {@link #handleUpload} and the dialog closes. Subclasses call initWindow()
 * at the end of their constructor.
 */
public abstract class UploadDialog extends FormDialog {

    private final UploadHandler handler;
    private final UploadWrapper wrapper = new UploadWrapper();

    protected UploadDialog() {
        this(null);
    }

    protected UploadDialog(UploadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void buildContent(VerticalLayout content) {
        UploadField field = new UploadField(wrapper, this, getButtonCaption());
        content.addComponents(field.getUpload(), field.getProgressComponent());
    }

    protected String getButtonCaption() {
        return "Upload";
    }

    /**
     * Called when the upload has finished.
     */
    @Override
    public void onOk() {
        super.onOk();
        handleUpload(wrapper);
    }

    /**
     * Hands the upload to the handler given to the constructor.
     */
    protected void handleUpload(UploadWrapper wrapper) {
        handler.handleUpload(wrapper);
    }
}
