/*
 * Shared base for the grid lists of package entries in the sampling options, typed by the entry
 * class. It shows each entry's content in a Filter column and adds entries picked in the package
 * chooser as names ending in a dot. It also puts a set helper's add and save actions on the
 * toolbar. Subclasses supply the entry type, the set helper, and the loading and saving of the
 * list. containsEntry is the duplicate check used here and by SetSelector.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.selector.sets.SetSupport;
import com.torrenex.web.config.recording.classchooser.BrowseMode;
import com.torrenex.web.config.recording.classchooser.ChooserMode;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.EnumSet;
import java.util.List;

public abstract class EntrySelector<T extends PackageEntry> extends
		SelectorBase<T>  implements SelectionListener2 {

	private SamplingOptions options;
	private boolean archiveMode;
	private SetSupport selectorHelper;
	private ClassChooserSupport classChooser;
	/**
	 * Only configureGrid assigns this and it is returned as the sort column, so it is null until
	 * the grid is configured.
	 */
	private Grid.Column<T, String> contentColumn;

	protected abstract SetSupport createSelectorHelper();

	protected abstract T createEntry (String c);
	
	@Override
	protected Grid.Column<T, ?> getSortColumn() {
		return contentColumn;
	}

	/**
	 * The class chooser receives this instance as its selection listener, so packages picked in it
	 * come back through selectionPerformed.
	 */
	protected EntrySelector(SamplingOptions options,
			VM vm, boolean archiveMode) {
		this.options = options;
		this.archiveMode = archiveMode;
		classChooser = new ClassChooserSupport(ChooserMode.PACKAGES, vm, this);
		initSelector();
		setHeightFull();
	}

	@Override
	public String getSelectorId() {
		return selectorId;
	}
	
	@Override 
	public String getItemName(boolean plural) {
		return plural ? "packages" : "package";
	}

	protected SamplingOptions getSamplingOptions() {
		return options;
	}

	@Override
	protected void decorateToolbar(ToolbarPanel aTbar) {
		super.decorateToolbar(aTbar);
		aTbar.finish();
		aTbar.addToolbarButton(selectorHelper.getAddAction());
		aTbar.addToolbarButton(selectorHelper.getSaveAction());
	}

	@Override
	protected void configureGrid(SelectorGrid<T> aGrid) {
		super.configureGrid(aGrid);
		
		contentColumn = aGrid
				.addColumn(T::getContent)
				.setCaption("Filter").setExpandRatio(1);
		selectorHelper = createSelectorHelper();
	}

	@Override
	protected void decorateTop(VerticalLayout aLayout) {
		super.decorateTop(aLayout);
		aLayout.setMargin(false);
	}

	@Override
	protected boolean isSelectable() {
		return true;
	}

	/**
	 * Adds the package chooser items to the menu button. In archive mode only
	 * archive browsing and manual entry are offered.
	 */
	@Override
	protected void addToolbarActions(ToolbarMenuButton lMenuButton) {
		// Outside archive mode every BrowseMode constant is offered.
		classChooser
				.addMenuItems(
						lMenuButton,
						archiveMode ? EnumSet.of(BrowseMode.BROWSE_ARCHIVES,
								BrowseMode.MANUAL) : EnumSet.allOf(BrowseMode.class));
	}

	@Override
	public void selectionPerformed(List<HierarchyNode> aClasses) {
		// A null list clears the current selection. Otherwise each node becomes an entry whose
		// content is its hierarchy path plus a dot, so path "com.foo" yields "com.foo.". Content
		// that is already present is skipped.
		if (aClasses == null) {
			clearSelection();
		} else {
			for (HierarchyNode lNode : aClasses) {
				String lContent = lNode.getHierarchyPath() + ".";
				if (!containsEntry(lContent, null)) {
					addBean(createEntry(lContent));
				}
			}

		}
	}

	/**
	 * checks whether an entry with the given content already exists
	 * 
	 * @param value
	 *            the content
	 * @param current
	 *            the current entry, to exclude
	 */
	public boolean containsEntry(String value, T current) {
		// Exact, case-sensitive match on content; current is skipped by identity, and passing null
		// excludes nothing.
		for (T lEntry : getBeanList()) {
			if (lEntry != current && lEntry.getContent().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getSelectorId returns this same id for every subclass that does not override it.
	 */
	public static final String selectorId = "filterSelector";
}
