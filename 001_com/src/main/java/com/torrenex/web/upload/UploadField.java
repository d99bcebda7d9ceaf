package com.torrenex.web.upload;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ModalWindow;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;

import java.io.Serializable;

/**
 * Upload button of a form (or dialog) that fills the given bean. A finished upload confirms the
 * dialog around the form, as if OK had been clicked.
 */
public class UploadField {

    private final Upload upload;
    private final ProgressBar progress = new ProgressBar();
    private AbstractComponent form;

    public UploadField(UploadWrapper bean, AbstractComponent form, String caption) {
        this.form = form;
        upload = new Upload(null, bean);
        upload.setButtonCaption(caption);
        upload.setImmediateMode(true);
        progress.setWidthFull();
        progress.setVisible(false);
        upload.addStartedListener((Upload.StartedListener & Serializable) e -> progress.setVisible(true));
        upload.addProgressListener((Upload.ProgressListener & Serializable) (read, length) -> {
            if (length > 0) {
                progress.setValue((float) read / length);
            }
        });
        upload.addFailedListener((Upload.FailedListener & Serializable) e -> {
            progress.setVisible(false);
            UiUtils.showNotification("Upload failed", e.getFilename(), Notification.Type.ERROR_MESSAGE);
        });
        upload.addSucceededListener((Upload.SucceededListener & Serializable) e -> {
            ModalWindow window = this.form instanceof ModalWindow ? (ModalWindow) this.form : this.form.findAncestor(ModalWindow.class);
            if (window != null) {
                window.onOk();
            }
        });
    }

    public void setForm(AbstractComponent form) {
        this.form = form;
    }

    public Upload getUpload() {
        return upload;
    }

    public Component getProgressComponent() {
        return progress;
    }
}
