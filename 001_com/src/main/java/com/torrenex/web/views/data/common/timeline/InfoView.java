/*
 * Message panel that shows the given title with the inherited info icon; the title is stored
 * before init, so getMessage can return it.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.server.ThemeResource;

public class InfoView extends MessagePanel
{

    private String title;

    public InfoView(String title)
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
        return infoIcon;
    }
}
