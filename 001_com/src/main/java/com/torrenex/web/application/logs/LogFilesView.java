package com.torrenex.web.application.logs;

import com.torrenex.logs.ContentDelta;
import com.torrenex.logs.LogFile;
import com.torrenex.logs.LogType;
import com.torrenex.logs.RemoteLogTail;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.main.ModalPanel;
import com.vaadin.data.HasValue;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextArea;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the server's log files: the log types the user's access level allows, the files of the
 * chosen type, and the chosen file's tail, which grows on every refresh.
 */
public class LogFilesView extends ModalPanel {

	private RadioButtonGroup<LogType> typeSelect;
	private ComboBox<LogFile> fileSelect;
	private TextArea content;
	private RemoteLogTail tail;

	public LogFilesView() {
		build();
	}

	@Override
	public void build() {
		super.build();
		List<LogType> types = new ArrayList<>();
		for (LogType type : LogType.values()) {
			if (getApplication().getUser().getAccessLevel().isAtLeast(type.getAccessLevel())) {
				types.add(type);
			}
		}
		typeSelect = new RadioButtonGroup<>(null, types);
		typeSelect.addStyleName("horizontal");
		fileSelect = new ComboBox<>();
		fileSelect.setEmptySelectionAllowed(false);
		fileSelect.setTextInputAllowed(false);
		fileSelect.setWidth("40em");
		HorizontalLayout selection = new HorizontalLayout(typeSelect, fileSelect);
		selection.setMargin(true);
		addComponent(selection);

		content = new TextArea();
		content.setReadOnly(true);
		content.setSizeFull();
		content.addStyleName("log-content");
		addComponent(content);
		setExpandRatio(content, 1);

		typeSelect.addValueChangeListener((HasValue.ValueChangeListener<LogType> & Serializable) e -> showFiles(e.getValue()));
		fileSelect.addValueChangeListener((HasValue.ValueChangeListener<LogFile> & Serializable) e -> openLog(e.getValue()));
		if (!types.isEmpty()) {
			typeSelect.setValue(types.get(0));
		}
	}

	@Override
	protected String getTitle() {
		return "Log Files";
	}

	private void showFiles(LogType type) {
		List<LogFile> files = Collections.emptyList();
		try {
			if (type != null) {
				files = getApplication().getRemoteService().queryEntries(type);
			}
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
		fileSelect.setItems(files);
		// The current file comes first.
		fileSelect.setValue(files.isEmpty() ? null : files.get(0));
	}

	private void openLog(LogFile file) {
		stopTail();
		content.setValue("");
		if (file != null) {
			try {
				tail = getApplication().getRemoteService().lookupEntry(file.getPath());
				readDelta();
			} catch (RemoteException e) {
				TorrenexApplication.showConnectionError(e);
			}
		}
	}

	/**
	 * Appends the lines written since the last read; a rotated file replaces the text.
	 */
	private void readDelta() throws RemoteException {
		ContentDelta delta = tail.readDelta();
		StringBuilder text = new StringBuilder(delta.getRotated() ? "" : content.getValue());
		for (String line : delta.getLines()) {
			text.append(line).append('\n');
		}
		content.setValue(text.toString());
	}

	@Override
	public void refreshTriggered() {
		if (tail != null) {
			try {
				readDelta();
			} catch (RemoteException e) {
				tail = null;
				TorrenexApplication.showConnectionError(e);
			}
		}
	}

	private void stopTail() {
		if (tail != null) {
			try {
				tail.stop();
			} catch (RemoteException e) {
				// the tail ends with the server's connection anyway
			}
			tail = null;
		}
	}

	@Override
	public void detach() {
		stopTail();
		super.detach();
	}
}
