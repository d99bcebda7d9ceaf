/*
 * Callback given the new view size when a switcher's layout must change.
 */
package com.torrenex.web.common.responsive;

@FunctionalInterface
public interface ActionHandler {

	void performAction(ViewSize size);

}
