/*
 * Callbacks a timeline panel uses to jump its host to a time, read the host's current time, or
 * close the detail panel.
 */
package com.torrenex.web.views.data.common.timeline;

public interface TimeLineHost {

	void switchTime(long time);

	long getCurrentEndTime();

	void hideDetailPanel();
}
