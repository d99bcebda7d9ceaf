/*
 * Base tree row for one recorded probe payload. The constructor seeds the inherited time from the
 * payload and builds the display label once through the overridable formatLabel. The row starts
 * expanded and reports the payload's count as its samples. It adds a "[show]" link, and when the
 * client sends that action back, a DetailPanel opens for the row's label and probe type.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.agent.probe.Payload;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.transactiontree.DetailPanel;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractMethodItem extends AbstractSampleTreeItem {

	private static final String SHOW_ACTION = "show";
	private Payload node;
	private String className;
	private String label;

	protected AbstractMethodItem(Payload node, boolean showTypeNames, String className) {
		super(node.getTime());
		this.node = node;
		this.className = className;
		// formatLabel runs here, before any subclass constructor body, so an override must read
		// its parameter and not subclass fields.
		this.label = formatLabel(node, showTypeNames);
	}

	@Override
	protected boolean isDefaultExpanded() {
		return true;
	}

	protected String formatLabel(Payload invocation, boolean showTypeNames) {
		String label;
		if (showTypeNames) {
			// With showTypeNames set, the probe type is appended in brackets after the payload
			// description.
			label = invocation.getDescription() + " [" + ProbeType.forProbeType(invocation.getType()) + "]";
		} else {
			label = invocation.getDescription();
		}
		return label;
	}

	@NotNull
	public Object getClassName() {
		// A null class name is shown as "[local]", so this never returns null.
		return className == null ? "[local]" : className;
	}

	@Override
	public String getName() {
		return label;
	}
	
	@Override
	public long getSamples() {
		// Samples come from the payload count rather than from the accumulated total in the base
		// class.
		return node.getCount();
	}

	@Override
	public void addTreeItemActions(StringBuilder html) {
		super.addTreeItemActions(html);
		appendActionLink(html, "[show]", SHOW_ACTION);
	}
	
	@Override
	public void onClientAction(String action, AbstractTreeGridView<?> grid) {
		super.onClientAction(action, grid);
		// Base actions are handled first; only the exact "show" string opens the detail panel.
		if (action.equals(SHOW_ACTION)) {
			new DetailPanel(getName(), ProbeType.forProbeType(node.getType()), grid).open();
		}
	}
}
