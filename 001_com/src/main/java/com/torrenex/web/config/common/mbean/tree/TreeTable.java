package com.torrenex.web.config.common.mbean.tree;

import com.torrenex.web.config.common.mbean.attributes.ObjectAttributeTree;

/**
 * Attribute tree of a fixed size, for values shown inside a dialog.
 */
public abstract class TreeTable extends ObjectAttributeTree {

	protected abstract int getMaxWidth();

	protected abstract int getMaxHeight();

	@Override
	protected void initTreeGrid() {
		super.initTreeGrid();
		setWidth(getMaxWidth() + "px");
		setHeight(getMaxHeight() + "px");
	}
}
