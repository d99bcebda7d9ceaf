/*
 * Navigation bar of the memory view that adds a take-snapshot button, an aggregation selector and
 * a heap histogram export to the common snapshot bar. The widgets are built in configure, then
 * placed, enabled and shown by addNavigationButtons, addComponents, setActive and checkEnabled.
 * Those methods therefore rely on configure having run first. Changing the aggregation hides the
 * detail panel and reloads the snapshot from the view.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.report.HeapHistoExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.common.snapshot.SnapshotContext;
import com.torrenex.web.views.data.common.snapshot.SnapshotNavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.data.HasValue;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.Date;

public class MemoryNavigationBar extends SnapshotNavigationBar {
	public static final String SNAPSHOT_BUTTON_ID = "snapshotButton";

	private static final FontIcon SNAPSHOT_ICON = IconSet.SNAPSHOT;

	private Button takeSnapshotButton;
	private EnumShortNameSelect<HeapViewType> aggregationSelect;
	private Label aggregationLabel;

	public MemoryNavigationBar(MemoryView ctx) {
		super(ctx);
		init();
	}

	@Override
	protected void configure() {
		super.configure();
		takeSnapshotButton = createSnapshotButton();
		aggregationSelect = new EnumShortNameSelect<>(null, HeapViewType.class);
		aggregationSelect.addValueChangeListener((HasValue.ValueChangeListener<HeapViewType> & Serializable) event -> {
			getMemoryView().hideDetailPanel();
			getMemoryView().refreshSnapshot();
		});
		aggregationLabel = new Label("Aggregation:");
	}

	@Override
	protected void addNavigationButtons(NavigationBar.NavigationBarSection section) {
		super.addNavigationButtons(section);
		// Only users at PROFILER level or above get the button, though setActive and checkEnabled
		// still toggle it either way.
		if (TorrenexApplication.getInstance().getUser().getAccessLevel().isAtLeast(AccessLevel.PROFILER)) {
			section.addComponent(takeSnapshotButton);
			// The caption is dropped, leaving only the icon, when the section reports
			// isBeforeIndex(480).
			takeSnapshotButton.setCaption(section.isBeforeIndex(480) ? null : "Take New Snapshot");
		}
	}

	/**
	 * Public so that other panels, such as the snapshot hint, can get their own button; each call
	 * builds a new button wired to takeSnapshot.
	 */
	public Button createSnapshotButton() {
		Button b = new Button();
		b.setIcon(SNAPSHOT_ICON);
		b.setId(SNAPSHOT_BUTTON_ID);
		b.addClickListener((Button.ClickListener & Serializable) e -> takeSnapshot());
		return b;
	}

	@Override
	protected ExportButton createToolbar() {
		return new ExportButton(getMemoryView().getViewEnvironment()) {
			@Override
			protected ExportSource createExporter() {
				return new HeapHistoExporter(MemoryNavigationBar.this.getMemoryView().getHeapData());
			}

			@Override
			protected void addParameters(ExportSource exporter) {
				super.addParameters(exporter);
				// The export records the selected snapshot's timestamp and the aggregation level's
				// enum name as parameters.
				exporter.addParameter("time", new Date(MemoryNavigationBar.this.getSelector().getSelectedSnapshot().getTimestamp()));
				exporter.addParameter("aggregationLevel", MemoryNavigationBar.this.aggregationSelect.getValue().name());
			}

			@Override
			protected String getFileName() {
				return "memory";
			}
		};
	}

	@Override
	protected void addComponents(NavigationBar.NavigationBarSection section) {
		// The aggregation label and selector are added before the superclass components.
		section.addComponentTo(aggregationLabel);
		section.addComponentTo(aggregationSelect);
		super.addComponents(section);
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		takeSnapshotButton.setEnabled(active);
		aggregationSelect.setEnabled(active);
	}

	@Override
	public void checkEnabled() {
		super.checkEnabled();
		// The aggregation controls are visible only while the selected handler holds a snapshot.
		boolean showAll = getMemoryView().getSelectedHandler().getSnapshot() != null;
		aggregationLabel.setVisible(showAll);
		aggregationSelect.setVisible(showAll);
		takeSnapshotButton.setEnabled(isNavigationAllowed());
	}

	public HeapViewType getAggregationLevel() {
		return aggregationSelect.getValue();
	}

	@Override
	protected boolean isSelectionAllowed() {
		return false;
	}

	@Override
	protected SnapshotContext getContext() {
		// Narrows the context to MemoryView, which is what the constructor receives, so the cast
		// in getMemoryView holds.
		return getMemoryView();
	}

	protected MemoryView getMemoryView() {
		return (MemoryView) super.getContext();
	}

	private void takeSnapshot() {
		// Groups are refused with a warning; single VMs and pools go through to the view.
		if (!getMemoryView().isGroupSelected()) {
			getMemoryView().takeSnapshot();
		} else {
			Notification.show("Snapshots cannot be taken for JVM groups. Please select a single named VM or a VM pool.",
					Notification.Type.WARNING_MESSAGE);
		}
	}
}
