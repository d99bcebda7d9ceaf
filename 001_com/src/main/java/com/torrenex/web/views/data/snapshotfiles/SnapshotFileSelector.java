/*
 * Grid of snapshot files fetched from the remote service, filtered by a type dropdown and by the
 * VM selected in the owning view. Any change to the type reloads the list. The date column,
 * created in configureGrid, is the sort column. Editing and collapsing are allowed only at or
 * above an access level that rises in demo mode. Saving sends the selector's change set to the
 * remote removeSnapshotFiles call, and renaming uses SnapshotFileNameEditor.
 */
package com.torrenex.web.views.data.snapshotfiles;

import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.views.download.DownloadSelector;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class SnapshotFileSelector extends DownloadSelector<SnapshotFile> {

	/**
	 * Null until configureGrid runs; getSortColumn and getColumn both return it.
	 */
	private Grid.Column<SnapshotFile, Date> dateColumn;

	public static final String SELECTOR_ID = "snapshotFileSelector";

	private EnumShortNameSelect<SnapshotFileType> typeSelector;

    private SnapshotFilesView vmSelector;

	public SnapshotFileSelector(SnapshotFilesView vmSelector) {
        // Stored before initSelector, since loadItems reads the selected VM from this view.
        this.vmSelector = vmSelector;
        initSelector();
    }
	
    @Override
    protected SnapshotFile getSnapshotFile(SnapshotFile file) {
        return file;
    }
    
	@Override
    protected Grid.Column<SnapshotFile, ?> getSortColumn() {
        return dateColumn;
    }

    @Override
    protected Grid.Column<SnapshotFile, ?> getColumn() {
        return dateColumn;
    }

    @Override
	public String getSelectorId() {
		return SELECTOR_ID;
	}

	@Override
	protected Collection<? extends SnapshotFile> loadItems() throws RemoteException {
		// With "All types" chosen, the selector value is null and null is passed as the type.
		return TorrenexApplication.getInstance().getRemoteService().getSnapshotFiles(typeSelector.getValue(), vmSelector.getSelectedVm());
	}

	/**
	 * Renamed and deleted files reach the server as one change set.
	 */
	@Override
	protected void saveItems(List<SnapshotFile> snapshotFiles) throws RemoteException {
		TorrenexApplication.getInstance().getRemoteService().removeSnapshotFiles(getChangeSet());
	}

	@Override
	public Class<SnapshotFile> getItemClass() {
		return SnapshotFile.class;
	}

	@Override
	public String getItemName(boolean plural) {
		return plural ? "snapshots" : "snapshot";
	}

	@Override
	protected boolean canEdit(SnapshotFile file) {
		return isEditAllowed();
	}

	@Override
	protected boolean isCollapsible() {
		return isEditAllowed();
	}

	// demo mode restricts changes to admins
	private boolean isEditAllowed() {
		final TorrenexApplication application = TorrenexApplication.getInstance();
		// In demo mode the user needs at least ADMIN; otherwise PROFILER is enough.
		return application.getUser().getAccessLevel().isAtLeast(application.isDemoMode() ? AccessLevel.ADMIN : AccessLevel.PROFILER);
	}

	@Override
	protected AbstractEditForm<SnapshotFile> createDataProvider() {
		return new SnapshotFileNameEditor();
	}
	
    @Override
    protected void decorateBottom(VerticalLayout mainLayout) {
        // The type label and dropdown go in a row below the base content.
        super.decorateBottom(mainLayout);
        final HorizontalLayout hierarchyLayout = new HorizontalLayout();
        UiUtils.addCentered(new Label("Snapshot type:"), hierarchyLayout);
        UiUtils.addCentered(typeSelector, hierarchyLayout);
        mainLayout.addComponent(hierarchyLayout);
    }

	@Override
	protected void configureGrid(SelectorGrid<SnapshotFile> snapshotFilesGrid) {
		super.configureGrid(snapshotFilesGrid);
		// Kept in a field so the date column can serve as the sort column.
		dateColumn = snapshotFilesGrid.addColumn(SnapshotFile::getDateCreated, createDateRenderer())
				.setCaption("Date").setWidth(160);
		snapshotFilesGrid.addColumn(SnapshotFile::getType).setCaption("Type").setWidth(200);
		// The JVM cell shows the VM's display hierarchy path rather than the VM object.
		snapshotFilesGrid.addColumn(SnapshotFile::getVm, VM::getDisplayHierarchyPath).setCaption("JVM").setWidth(200);
		snapshotFilesGrid.addColumn(SnapshotFile::getName).setCaption("Name").setExpandRatio(1);
	}
	
    @Override
    protected void initSelector() {
        // The dropdown is built and wired before super.initSelector is called; decorateBottom and
        // loadItems both read it.
        typeSelector = new EnumShortNameSelect<SnapshotFileType>(null, SnapshotFileType.class);
        typeSelector.setEmptySelectionAllowed(true);
        typeSelector.setEmptySelectionCaption("All types");
        // Starts on the empty selection, so all snapshot types are listed at first.
        typeSelector.setSelectedItem(null);
        // Every type change reloads the grid from the server.
        typeSelector.addValueChangeListener(event -> reload());
        super.initSelector();
    }
}
