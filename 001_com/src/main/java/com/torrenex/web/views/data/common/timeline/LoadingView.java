/*
 * Message panel that shows the given title with a loading icon; the title is stored before init,
 * so the message reads it.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.server.ThemeResource;

public class LoadingView extends MessagePanel
{
	private static final ThemeResource loadingIcon = new ThemeResource("icons/loading.svg");

	private String title;

	public LoadingView(String title)
	{
		this.title = title;
		init();
	}

	@Override
	protected String getMessage()
	{
		return title;
	}

	@Override
	protected ThemeResource getMessageIcon()
	{
		return loadingIcon;
	}
}
