/*
 * Replaces the normal content with a full-size panel that has its own header: a bold title from
 * getTitle(), then the go-back button and any buttons subclasses add through addHeaderButtons.
 * Callers must invoke build() after construction, because the constructor creates nothing. An
 * ActionSwitcher reports the current ViewSize, which is kept in size and decides whether the
 * header also shows a hint naming the go-back caption. Going back navigates the application to the
 * data view, and modified() hides the go-back button.
 */
package com.torrenex.web.application.main;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.NavigationEvent;
import com.torrenex.web.common.responsive.ActionSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;

/** Base class for panel that replaces another panel */
public abstract class ModalPanel extends ContentPanel implements ModifiedListener {
	public static final String headerId = "modalPanelHeader";
	public static final String goBackButtonId = "goBackButton";
	private static final FontIcon backIcon = IconSet.ARROW_LEFT2;

	private Label headerLabel;
	private Button goBackButton;
	private ViewSize size;
	
	protected ModalPanel() {
	}
	
	/** @return the title to show in header */
	protected abstract String getTitle();
	
	/**
	 * createComponents() has to run before createHeader(), because the header adds headerLabel and
	 * goBackButton to its layout and sets the label text. Each ViewSize the switcher reports
	 * replaces size and re-renders the header text.
	 */
	public void build() {
		setSizeFull();
		createComponents();
		addComponent(createHeader());
		new ActionSwitcher(this, Orientation.HORIZONTAL, 800, s -> {
			this.size = s;
			updateHeaderText();
		});
	}
	
	/** Creates components displayed in the header */
	protected void createComponents() {
		headerLabel = new Label("", ContentMode.HTML);
		headerLabel.setSizeUndefined();
		goBackButton = new Button("Go Back");
		goBackButton.setIcon(backIcon);
		goBackButton.setId(goBackButtonId);
		// The intersection cast makes the lambda Serializable, so the listener can be serialized
		// along with the button.
		goBackButton.addClickListener((Button.ClickListener & Serializable) e -> goBack());
	}

	@Override
	public boolean hidesHeader() {
		return true;
	}

	/** @return the panel header */
	private HorizontalLayout createHeader() {
		HorizontalLayout header = new HorizontalLayout();
		header.setId(headerId);
		header.setWidthFull();
		header.setMargin(true);
		header.setStyleName("content-header");
		header.addComponent(headerLabel);
		header.setExpandRatio(headerLabel, 1);
		header.setComponentAlignment(headerLabel, Alignment.MIDDLE_LEFT);
		addHeaderButtons(header);
		// The ActionSwitcher is only created after the header, so size is still null here and the
		// first text is just the bold title.
		updateHeaderText();
		return header;
	}

	/** Adds buttons to the header (return back button by default) */
	protected void addHeaderButtons(HorizontalLayout header) {
		addHeaderButton(header, goBackButton);
	}

	/** Updates header text */
	private void updateHeaderText() {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(getTitle()).append("</b>");
		// Only LARGE adds the hint. For example, the title "Export" with the default caption gives
		// <b>Export</b> - Click on "Go Back" to return to the data view.
		if (size == ViewSize.LARGE) {
			sb.append(" - Click on \"");
			sb.append(getGoBackCaption());
			sb.append("\" to return to the data view");
		}
		headerLabel.setValue(sb.toString());
	}

	/** @return caption of return button */
	protected String getGoBackCaption() {
		return goBackButton.getCaption();
	}

	/** Adds header button */
	protected void addHeaderButton(HorizontalLayout header, Button button) {
		header.addComponent(button);
		header.setComponentAlignment(button, Alignment.MIDDLE_LEFT);
		header.addStyleName("modal-panel-button");
	}

	/** Shows data view */
	protected void goBack() {
		showDataView();
	}

	/** Shows data view */
	protected void showDataView() {
		getApplication().navigate(ViewType.DATA);
	}
	
	@Override
	public void modified() {
		goBackButton.setVisible(false);
		updateHeaderText();
	}
	
	public TorrenexApplication getApplication() {
		return TorrenexApplication.getInstance();
	}
	
	@Override
	public void onShow() {
		super.onShow();
		TorrenexApplication.getInstance().fireEvent(new NavigationEvent());
	}
}
