package com.torrenex.web.config.common.format;

import com.torrenex.agent.config.VmType;
import com.torrenex.web.common.widgets.IconSet;

/**
 * Puts the marker of a group or a pool in front of a name in the HTML of trees and grids; JVMs get
 * none.
 */
public final class GroupTypeFormatter {

	private GroupTypeFormatter() {
	}

	public static void appendGroupType(StringBuilder sb, VmType type) {
		if (type == VmType.GROUP) {
			sb.append(IconSet.FOLDER4.getHtml()).append(' ');
		} else if (type == VmType.POOL) {
			sb.append(IconSet.POOL.getHtml()).append(' ');
		}
	}
}
