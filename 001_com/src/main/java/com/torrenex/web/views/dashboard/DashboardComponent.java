/*
 * Base for a dashboard panel that stacks a header with a configure link above subclass-built
 * content, inside a full-size vertical layout. Content is built from the constructor unless a
 * subclass opts out through shouldBuildContent. The owning DashboardView calls limitHeight or
 * fillSpace when it places the panel in its narrow or wide layout. Data refreshes go back through
 * the view, which reloads the whole dashboard.
 */
package com.torrenex.web.views.dashboard;

import com.torrenex.data.user.viewsettings.DashboardSettings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.SmallLinkButton;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.common.UiUtils;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.jetbrains.annotations.NotNull;

public abstract class DashboardComponent<T extends Component> extends CustomComponent {

	private DashboardView view;
	private T content;


	/**
	 * buildContent runs here, before any subclass field initializers, so overridden factory
	 * methods cannot rely on subclass fields unless shouldBuildContent returns false and the
	 * subclass builds later.
	 */
	public DashboardComponent(DashboardView view) {
		this.view = view;
		if (shouldBuildContent()) {
			buildContent();
		}
	}

	/**
	 * If true, {@link #buildContent()} will be called from the constructor.
	 */
	protected boolean shouldBuildContent() {
		return true;
	}

	protected void buildContent() {
		setSizeFull();
		setId(getComponentId());
		VerticalLayout layout = new CompactLayout();
		layout.setSizeFull();
		content = createContent(view);
		layout.addComponent(createHeader());
		layout.addComponent(content);
		// Expand ratio 1 gives the content all the height left below the header.
		layout.setExpandRatio(content, 1);
		setCompositionRoot(layout);
	}

	@NotNull
	protected abstract String getComponentId();

	@NotNull
	protected abstract String getConfigureButtonId();

	@NotNull
	protected abstract T createContent(DashboardView view);


	protected abstract @NotNull ButtonDialog getConfigureAction();

	public T getContent() {
		return content;
	}

	private Component createHeader() {
		Button configureButton = new SmallLinkButton("[configure]");
		configureButton.setId(getConfigureButtonId());
		// The dialog is fetched on every click, not once at build time.
		configureButton.addClickListener(event -> getConfigureAction().open());
		HorizontalLayout bar = new HorizontalLayout();
		bar.setSpacing(false);
		bar.addStyleName("content-header");
		bar.setWidthFull();
		UiUtils.addCentered(configureButton, bar);
		Spacer.addHorizontalSpacer(bar);
		return bar;
	}

	public void refreshData() {
		view.updateData();
	}

	public DashboardSettings getDashboardSettings() {
		return TorrenexApplication.getInstance().getViewSettings().getDashboardSettings();
	}

	/**
	 * Called before the component is placed in the narrow dashboard layout.
	 */
	public void limitHeight() {
		// can be overwritten in derived classes
	}

	public void fillSpace() {
		// can be overwritten in derived classes
	}

}
