package com.torrenex.web.common.selector.actions;

import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.ui.Component;
import com.vaadin.ui.Link;

/**
 * Download link of an export, shown for integration tests: the link component carries the URL of
 * the current download, and the action opens it.
 */
public class SamplingExtension extends ToolbarAction {

	public static final String ID = "exportLink";

	private final Link link = new Link();

	private String downloadLink;

	public SamplingExtension() {
		super("Export Link", IconSet.DOWNLOAD);
		link.setId(ID);
		link.setCaption("Export link");
		link.setTargetName("_blank");
	}

	@Override
	public String getElementId() {
		return ID + "Action";
	}

	@Override
	public String getDescription() {
		return "Open the download link of the export";
	}

	/**
	 * @param downloadLink the URL of the current download, or null for none
	 */
	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
		link.setResource(downloadLink == null ? null : new ExternalResource(downloadLink));
	}

	public Component getComponent() {
		return link;
	}

	@Override
	public void execute() {
		if (downloadLink != null) {
			Page.getCurrent().open(downloadLink, "_blank");
		}
	}
}
