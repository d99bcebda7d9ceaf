/*
 * A text window that shows the full details string, with a spacer above the inherited content and
 * a header naming either the probe type or a plain row. Dismissing it hands focus back to the grid
 * it was opened from.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.application.dialogs.AbstractTextWindow;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.config.recording.http.ProbeType;
import com.vaadin.ui.VerticalLayout;

public class DetailPanel extends AbstractTextWindow {
	private ProbeType probe;
	private final AbstractTreeGridView<?> grid;
	
	public DetailPanel(final String details, final ProbeType probe, AbstractTreeGridView<?> grid) {
		super(details);
		this.probe = probe;
		this.grid = grid;
		initWindow();
	}
	@Override
	protected String getTitle() {
		return "Detail";
	}
	@Override
	protected void buildContent(VerticalLayout content) {
		content.addComponent(new Spacer());
		super.buildContent(content);
	}
	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("detail.svg", "Entire text of the selected " + describeTarget());
	}
	/**
	 * With a probe the header ends in "<probe> call", and without one it ends in "row".
	 */
	private String describeTarget() {
		if (probe != null) {
			return probe.toString() + " call";
		}
		return "row";
	}
	@Override
	protected void dismiss() {
		super.dismiss();
		// Focus moves to the grid only after the base dismiss has run.
		grid.focus();
	}
}
