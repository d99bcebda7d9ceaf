package com.torrenex.web.views.data.common.treeitems;

import com.torrenex.web.common.hierarchy.AbstractTreeGridView;

/**
 * A row for one recorded payload or hot spot: a description with time and count, and a
 * "[details]" link that opens the detail dialog of the surrounding view.
 */
public class ShowTreeItem extends TransactionTreeItem {

	public static final String DETAILS = "details";

	private final String description;

	public ShowTreeItem(String description, long time, long count) {
		super(time, count);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return description;
	}

	@Override
	public void addTreeItemActions(StringBuilder html) {
		appendActionLink(html, "[details]", DETAILS);
	}

	@Override
	public void onClientAction(String command, AbstractTreeGridView<?> grid) {
		if (DETAILS.equals(command)) {
			getLinkGenerator().createDetails(grid, this);
		}
	}
}
