/*
 * Link that opens an external URL in a named browser window, by default a new one ("_blank"), and
 * closes its enclosing popup through UiUtils when activated.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.vaadin.ActiveLink;
import com.torrenex.web.common.UiUtils;
import com.vaadin.server.ExternalResource;

public class ExternalLink extends ActiveLink {

	public ExternalLink(String caption, String targetUrl) {
		this(caption, targetUrl, "_blank");
	}

	public ExternalLink(String caption, String target, String targetName) {
		super(caption, new ExternalResource(target));
		setTargetName(targetName);
		addLinkActivatedListener(event -> UiUtils.closePopup(this));
	}

}
