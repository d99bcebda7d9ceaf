/*
 * Tabbed container for sample data. setData rebuilds the tabs: call tree, hot spots, and one
 * ProbeTreeGrid tab for each non-async probe type found in the payloads, in sorted order. Each
 * tab's content is filled lazily through its loader lambda. The tab type that was selected before
 * a rebuild is selected again afterwards. The export button always exports from the view in the
 * currently selected tab and tells the host about each exporter.
 */
package com.torrenex.web.views.data.sample;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.ContentPanel;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.LazyTabSheet;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.export.ExportButton;
import com.torrenex.web.views.export.ExportSource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleTabsView extends CustomComponent implements ClientActionHandler {

	public static final String TAB_CALL_TREE = "Call Tree";
	public static final String TAB_HOT_SPOTS = "Hot Spots";

	/**
	 * ID of the sample tab sheet.
	 */
	public static final String SAMPLE_TAB_SHEET_ID = "sampleTabSheet";

	private LazyTabSheet tabSheet;

	/**
	 * Created once and reused; showSamples only re-wraps them in new tabs and reloads their tree.
	 */
	private SampleTreeGrid callTreeView;
	private SampleTreeGrid hotSpotsView;
	private ExportButton recorder;

	public SampleTabsView(SampleViewHost host, boolean showTime) {
		setSizeFull();
		tabSheet = new LazyTabSheet();
		tabSheet.addStyleName("noborder");
		tabSheet.setId(SAMPLE_TAB_SHEET_ID);
		tabSheet.setSizeFull();
		callTreeView = new SampleTreeGrid(showTime);
		hotSpotsView = new HotSpotsView(showTime);

		setCompositionRoot(tabSheet);
		recorder = new ExportButton(host.getViewEnvironment()) {

			@Override
			protected com.torrenex.report.export.base.ExportSource createExporter() {
				return getSelectedExporter().getExporter();
			}

			@Override
			protected String getFileName() {
				return getSelectedExporter().getFileName();
			}

			@Override
			protected void addParameters(com.torrenex.report.export.base.ExportSource exporter) {
				super.addParameters(exporter);
				// Lets the host react to the exporter about to be used, after the base parameters
				// are added.
				host.onSampleChanged(exporter);
			}

			private ExportSource getSelectedExporter() {
				// Assumes every tab is a ContentPanel whose view implements ExportSource, which
				// holds for the tree and probe grids added here.
				return (ExportSource) ((ContentPanel) tabSheet.getSelectedTab()).getView();
			}
		};
	}

	public ExportButton getRecorder() {
		return recorder;
	}

	/**
	 * Removes all tabs, including probe tabs, and adds only the two tree tabs. The lambdas hold
	 * the tree and load it when the tab is first shown. refresh decides whether loaders run again
	 * right away; setData passes false and refreshes once at the end.
	 */
	public void showSamples(CallTreeNode tree, boolean refresh) {
		tabSheet.removeAllComponents();
		tabSheet.addTab(
				ContentPanel.createInContext(callTreeView, true, () -> callTreeView.loadTree(tree)),
				TAB_CALL_TREE, IconSet.TREE);
		tabSheet.addTab(
				ContentPanel.createInContext(hotSpotsView, true, () -> hotSpotsView.loadTree(tree.collapseTree())),
				TAB_HOT_SPOTS, IconSet.WARNING);
		if (refresh) {
			tabSheet.refreshLazyTabs();
		}
	}

	public void setData(SampleData data) {
		// The selected view is captured before showSamples discards the tabs, so its type can be
		// matched after the rebuild.
		ContentPanel tab = (ContentPanel) tabSheet.getSelectedTab();
		AbstractTreeGridView<?> selectedView = null;
		if (tab != null) {
			selectedView = tab.getView();
		}
		showSamples(data.getTree(), false);

		// create and add probe sample views
		Multimap<ProbeType, Payload2> samplesByType = ArrayListMultimap.create();
		for (Payload2 sample : data.getPayloads()) {
			ProbeType probe = ProbeType.forProbeType(sample.getType());
			// Payloads whose type maps to no ProbeType, or to an async probe, get no tab.
			if (probe == null || probe.isAsync()) {
				continue;
			}
			samplesByType.put(probe, sample);
		}

		List<ProbeType> probes = new ArrayList<>(samplesByType.keySet());
		// Sorting gives the probe tabs a fixed order that does not depend on multimap key order.
		Collections.sort(probes);

		for (ProbeType probe : probes) {
			// A new grid is built for each probe on every setData call, so earlier probe grids are
			// never reused.
			ProbeTreeGrid probeView = new ProbeTreeGrid(probe);
			tabSheet.addTab(ContentPanel.createInContext(probeView, true,
					() -> probeView.setSamples(samplesByType.get(probe))),
					probe.toString(), probe.getIcon());
		}

		// For example, if a probe tab for P was selected and P still has samples, the new P tab is
		// selected. If no tab matches, the tab sheet's own selection stays as it is.
		if (selectedView != null) {
			for (Component probeTabContent : tabSheet) {
				tab = (ContentPanel) probeTabContent;
				if (isSameTabType(selectedView, tab)) {
					tabSheet.setSelectedTab(tab);
					break;
				}
			}
		}

		tabSheet.refreshLazyTabs();
	}

	/**
	 * Matches on exact runtime class, so a HotSpotsView never matches a plain SampleTreeGrid.
	 * Probe grids also need the same ProbeType instance, compared by reference.
	 */
	private boolean isSameTabType(AbstractTreeGridView<?> selectedView, ContentPanel tab) {
		AbstractTreeGridView<?> tabView = tab.getView();
		if (tabView.getClass() == selectedView.getClass()) {
			if (selectedView instanceof ProbeTreeGrid) {
				ProbeTreeGrid probeTree1 = (ProbeTreeGrid) selectedView;
				ProbeTreeGrid probeTree2 = (ProbeTreeGrid) tabView;
				if (probeTree1.getConfig() != probeTree2.getConfig()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void clientSideAction(String action, int dummy) {
		Component selectedTab = tabSheet.getSelectedTab();
		if (selectedTab instanceof ClientActionHandler) {
			ClientActionHandler handler = (ClientActionHandler) selectedTab;
			handler.clientSideAction(action, dummy);
		}
	}
}
