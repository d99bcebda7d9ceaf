/*
 * Menu and toolbar action that downloads the file chosen in a DownloadSelector. It does no work in
 * execute. Instead, it attaches a ResourceDownloader over the selector's resource to each menu
 * item and toolbar button it handles, so the click itself starts the browser download.
 */
package com.torrenex.web.views.download;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.toolbarkit.ToolbarButton;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.ui.MenuBar;

import org.jetbrains.annotations.NotNull;

public class DownloadAction<T extends Bean> extends AbstractSelectorAction<DownloadSelector<T>> {

	public static final String actionId = "downloadAction";
	public static final String caption = "Download File";
	
	public DownloadAction(DownloadSelector<T> selector) {
		super(selector, caption, 68, SHORTCUT_MODIFIERS, IconSet.ARROW_DOWN);
	}

	@Override
	public String getElementId() {
		return actionId;
	}

	@Override
	public void onMenuSelected(MenuBar.MenuItem menuItem) {
		super.onMenuSelected(menuItem);
		createExtension().extend(menuItem);
	}

	@Override
	public void onButtonCreated(ToolbarButton button) {
		super.onButtonCreated(button);
		createExtension().extend(button);
	}

	@NotNull
	private ResourceDownloader createExtension() {
		// Each call builds a new downloader over a new resource from getSelector().getResource().
		return new ResourceDownloader(getSelector().getResource());
	}

	@Override
	public String getDescription() {
		return "Download the selected file";
	}
	
	@Override
	public void execute() {
	}
}
