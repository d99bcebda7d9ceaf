package com.torrenex.web.views.data.common.timerange;

import com.torrenex.agent.config.base.ShortNameProvider;

/**
 * Where a shown time range ends: at the current time, or at a chosen date.
 */
public enum EndMode implements ShortNameProvider {
	NOW("now", "now"),
	DATE("date", "date");

	private final String caption;
	private final String shortName;

	EndMode(String caption, String shortName) {
		this.caption = caption;
		this.shortName = shortName;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public String toString() {
		return caption;
	}
}
