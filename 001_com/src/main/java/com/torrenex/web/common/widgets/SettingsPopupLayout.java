/*
 * Base content for a settings popup: a subclass calls build(), which adds its fields through
 * fillContent() and then a right-aligned Apply/Cancel row. Apply and Cancel each hide the popup.
 * Hiding the popup any other way, such as clicking outside it, is handled as Cancel. The closing
 * flag keeps these paths from calling one another again.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.web.common.CustomPopupButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public abstract class SettingsPopupLayout extends VerticalLayout {

	public static final String APPLY_BUTTON_ID = "applyOptionsButton";
	public static final String CANCEL_BUTTON_ID = "cancelOptionsButton";

	private CustomPopupButton popup;
	/**
	 * True while a close is in progress, so a hide caused by closePopup does not count as an
	 * outside click.
	 */
	private boolean closing;

	protected SettingsPopupLayout(CustomPopupButton popup) {
		this.popup = popup;
	}

	protected void build() {
		setSizeUndefined();

		fillContent();

		HorizontalLayout layout = createButtonBox();
		addComponent(layout);
		setComponentAlignment(layout, Alignment.MIDDLE_RIGHT);
	}

	protected abstract void fillContent();

	private HorizontalLayout createButtonBox() {
		HorizontalLayout layout = new HorizontalLayout();
		Button button = new Button("Apply");
		button.addClickListener((Button.ClickListener & Serializable) (e) -> onApply());
		button.setId(APPLY_BUTTON_ID);
		layout.addComponent(button);
		button = new Button("Cancel");
		button.addClickListener((Button.ClickListener & Serializable) (e) -> onCancel());
		button.setId(CANCEL_BUTTON_ID);
		layout.addComponent(button);
		addComponent(layout);
		popup.addVisibilityListener((CustomPopupButton.SerializablePopupVisibilityListener & Serializable) (e) -> {
			// Skipped while closing is set, so hiding the popup from Apply or Cancel does not run
			// onCancel a second time.
			if (!e.isPopupVisible() && !closing) {
				// handle close by clicking outside the popup
				closing = true;
				try {
					onCancel();
				} finally {
					closing = false;
				}
			}
		});
		return layout;
	}

	protected void onApply() {
		closePopup();
	}

	protected void onCancel() {
		closePopup();
	}

	private void closePopup() {
		if (!closing) {
			closing = true;
			try {
				popup.setPopupVisible(false);
			} finally {
				closing = false;
			}
		}
	}

}
