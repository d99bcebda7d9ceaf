/*
 * Tree grid that shows recorded probe payloads for one probe type. setSamples turns each Payload2
 * into an InvocationItem row with its child payloads nested under it as RecordedMethodItem rows.
 * The grid then sorts these rows by time, largest first. The config and the last sample collection
 * are kept so that getExporter and getFileName can build a PayloadExporter and a file name for
 * that probe.
 */
package com.torrenex.web.views.data.sample;

import com.welneria.framework.events.FileNames;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.report.PayloadExporter;
import com.torrenex.vaadin.HorizontalBarRenderer;
import com.torrenex.web.common.containers.ValueConverters;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.export.ExportSource;
import com.torrenex.web.views.data.calltree.AbstractMethodItem;
import com.torrenex.web.views.data.calltree.InvocationItem;
import com.torrenex.web.views.data.calltree.RecordedMethodItem;
import com.torrenex.web.views.data.calltree.AbstractSampleTreeItem;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ProbeTreeGrid extends AbstractTreeGridView<AbstractSampleTreeItem> implements ExportSource {

	public static final String GRID_ID = "probeTreeGrid";

	/**
	 * Probe type this grid shows; it is also used for tab matching in SampleTabsView by reference.
	 */
	private ProbeType config;
	/**
	 * Collection last passed to setSamples, which getExporter hands to the PayloadExporter.
	 */
	private Collection<Payload2> samples;
	private Grid.Column<AbstractSampleTreeItem, ?> timeColumn;

	public ProbeTreeGrid(ProbeType config) {
		this.config = config;
		// Runs after config is assigned, so any column or data setup triggered from here can
		// already read it.
		initTreeGrid();
	}

	@Override
	protected TreeDataProvider2<AbstractSampleTreeItem> createDataProvider() {
		return new SampleTimeTracker();
	}

	public ProbeType getConfig() {
		return config;
	}

	/**
	 * Builds every row in a fresh FilterCriteria from the data provider, then makes it the active
	 * filter. The false argument is passed to setActiveFilter unchanged.
	 */
	public void setSamples(Collection<Payload2> samples) {
		this.samples = samples;
		FilterCriteria criteria = new FilterCriteria(getDataProvider());
		addItems(samples, criteria);
		setActiveFilter(criteria, false);
	}

	private void addItems(Collection<Payload2> samples, FilterCriteria criteria) {
		// The multiple-sources flag is worked out once for the whole top-level batch and given to
		// every InvocationItem.
		boolean multipleSources = hasMultipleSources(samples);
		for (Payload2 sample : samples) {
			InvocationItem invocationItem = new InvocationItem(sample, multipleSources);
			criteria.addChild(invocationItem);
			Collection<Payload> childSamples = sample.getChildren();
			if (childSamples != null) {
				// Children get the parent sample's VM string, since Payload children carry no VM
				// of their own here.
				addChildItems(childSamples, invocationItem, sample.getVm());
			}
		}
	}

	private void addChildItems(Collection<Payload> childSamples, AbstractMethodItem parentItem, String vm) {
		// Each child list is checked for mixed types separately from its siblings and from the top
		// level.
		boolean multipleSources = hasMultipleSources(childSamples);
		for (Payload payload : childSamples) {
			parentItem.addChild(new RecordedMethodItem(payload, multipleSources, vm));
		}
	}

	/**
	 * Counts distinct getType values in a set. For types A, A, B the set is {A, B} with size 2, so
	 * it returns true. A single type or an empty collection gives false.
	 */
	private boolean hasMultipleSources(Collection<? extends Payload> childSamples) {
		Set<Object> sources = new HashSet<>();
		for (Payload payload : childSamples) {
			Object sourceId = payload.getType();
			sources.add(sourceId);
		}
		return sources.size() > 1;
	}

	@Override
	protected void initTreeGrid() {
		super.initTreeGrid();
		// Sorts by the Time column, largest first. timeColumn is read here, so initColumns must
		// have set it first.
		sort(timeColumn, SortDirection.DESCENDING);
	}

	@Override
	protected String getIdPrefix() {
		return GRID_ID;
	}

	@Override
	protected void initColumns() {
		setHierarchyColumn(addColumn(e -> e.getHtmlLabel(), new HtmlRenderer()).setCaption("Name").setSortable(false)
				.setMinimumWidthFromContent(false).setMinimumWidth(300.).setExpandRatio(1));
		timeColumn = addColumn(AbstractSampleTreeItem::getBarState, new HorizontalBarRenderer())
				.setCaption("Time").setComparator(ProbeTreeGrid::compareTime).setWidth(400.);
		addColumn(AbstractSampleTreeItem::getSamples, ValueConverters::formatPlain).setCaption("Count").setWidth(120.);
		addColumn(ProbeTreeGrid::extractClassName).setCaption("VM").setWidth(200.);
	}

	@Override
	public com.torrenex.report.export.base.ExportSource getExporter() {
		return new PayloadExporter(samples, config.getProbeType());
	}

	@Override
	public String getFileName() {
		return "sample" + FileNames.toFileNamePart(config.getId());
	}

	private static Object extractClassName(AbstractSampleTreeItem item) {
		// Casts to AbstractMethodItem, so every row shown in this grid must be one; InvocationItem
		// and RecordedMethodItem rows are what addItems creates.
		return ((AbstractMethodItem) item).getClassName();
	}

	private static int compareTime(AbstractSampleTreeItem o1, AbstractSampleTreeItem o2) {
		return Long.compare(o1.getTime(), o2.getTime());
	}
}
