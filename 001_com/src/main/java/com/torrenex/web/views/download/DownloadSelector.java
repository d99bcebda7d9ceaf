/*
 * Abstract single-selection grid selector whose rows may carry a SnapshotFile, and which offers a
 * download action for that file. createActions builds the DownloadAction, which the toolbar, the
 * context menu and the enabled state then use. The context menu lists it, and updateActionStates
 * enables it, only when exactly one selected row has a file. getResource returns a resource that
 * reads the selection when the download happens and serves either a local file or a remote RMIIO
 * stream. updateSelection merges freshly loaded items into the data container.
 */
package com.torrenex.web.views.download;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.RemoteRetry;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.download.DownloadStreamResource;
import com.torrenex.web.common.download.FileDownloadResource;
import com.torrenex.web.common.download.InputStreamProvider;
import com.torrenex.web.common.download.TempFileResource;
import com.torrenex.web.common.selector.grid.DefaultSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.vaadin.data.provider.GridSortOrder;
import com.vaadin.server.ConnectorResource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DownloadSelector<T extends Bean> extends DefaultSelector<T> {
	
	protected static final int maxWidth = 160;
	/**
	 * Null until createActions runs; addToolbarActions, addActions and updateActionStates all
	 * dereference it.
	 */
	private DownloadAction<T> downloadAction;
	
	@Override
	protected Grid.SelectionMode getSelectionMode() {
		return Grid.SelectionMode.SINGLE;
	}
	
	/**
	 * Returns the row's file or null; hasFile treats null as no file, which hides and disables the
	 * download.
	 */
	protected abstract SnapshotFile getSnapshotFile(T t);

	protected abstract Grid.Column<T, ?> getColumn();
	
	/**
	 * A double click on a row that cannot be edited tells how to download the row's file.
	 */
	@Override
	public void onEdit(T bean) {
		// When editing is unsupported or refused for this bean, the hint appears instead, and only
		// if the selected row has a file.
		if (isEditSupported() && canEdit(bean)) {
			super.onEdit(bean);
		} else {
			showDownloadHint(getColumn());
		}
	}

	/**
	 * The files come from the server, so none is added here.
	 */
	@Override
	protected boolean isAddSupported() {
		return false;
	}

	protected void showDownloadHint(Grid.Column<T, ?> column) {
		// Uses the first selected row and needs a non-empty selection, since next() on an empty
		// set throws NoSuchElementException.
		T elem = getSelected().iterator().next();
		if (hasFile(elem)) {
			Notification.show("To download the associated file, choose \"" + DownloadAction.caption + "\" from the context menu");
		}
	}

	protected boolean hasFile(T elem) {
		return getSnapshotFile(elem) != null;
	}

	
	@Override
	protected void createActions() {
		super.createActions();
		downloadAction = new DownloadAction<>(this);
	}

	protected boolean isMultiAction() {
		return false;
	}
	
	@Override
	protected void addToolbarActions(ToolbarPanel toolbar) {
		super.addToolbarActions(toolbar);
		toolbar.addToolbarButton(downloadAction);
	}

	@Override
	protected void addActions(List<ToolbarAction> children, Set<T> selectedClassifications) {
		super.addActions(children, selectedClassifications);
		// A selection of two or more rows never gets the entry, even if each row has a file.
		if (selectedClassifications.size() == 1 && hasFile(selectedClassifications.iterator().next())) {
			children.add(downloadAction);
		}
	}

	@Override
	protected void updateActionStates() {
		super.updateActionStates();
		Set<T> selectedClassifications = getSelected();
		// No selection or several rows give null, which disables the action.
		T selected = selectedClassifications.size() == 1 ? selectedClassifications.iterator().next() : null;
		boolean enabled = selected != null && hasFile(selected);
		downloadAction.setEnabled(enabled);
	}

	public ConnectorResource getResource() {
		// Both overrides read the selection when they are invoked, not when getResource runs, so
		// one resource follows later selection changes.
		return new TempFileResource() {
			@Override
			protected ConnectorResource createDelegate() {
				SnapshotFile selectedFile = findSelectedFile();
				if (selectedFile != null && isAvailable(selectedFile)) {
					return buildResource(selectedFile);
				} else {
					// No selection, or a file the server no longer returns, yields an empty stream
					// under the placeholder name that getFilename also uses when nothing is
					// selected.
					return new StreamResource((StreamResource.StreamSource & Serializable) () -> new ByteArrayInputStream(new byte[0]), "file was deleted");
				}
			}
			
			@Override
			public String getFilename() {
				SnapshotFile selectedFile = findSelectedFile();
				return selectedFile != null ? selectedFile.getTargetFileName() : "file was deleted";
			}
			
		};
	}

	private boolean isAvailable(SnapshotFile file) {
		try {
			return TorrenexApplication.getInstance().getRemoteService().getSnapshotFile(file.getId()) != null;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// An unreachable server does not mean the file was deleted; building the resource reports the error.
		return true;
	}

	@Nullable
	private SnapshotFile findSelectedFile() {
		Set<T> selected = getSelected();
		if (selected.isEmpty()) return null;
		return getSnapshotFile(selected.iterator().next());
	}

	private ConnectorResource buildResource(@NotNull SnapshotFile file) {
		TorrenexApplication app = TorrenexApplication.getInstance();
		try {
			// -1 marks a type that is not expanded; buildFileName then keeps the name as is, and
			// the resources get -1 as the uncompressed length.
			long uncompressedLength = file.getType().isExpanded() ? file.getUncompressedLength() : -1;
			String fileName = buildFileName(file, uncompressedLength);
			// A local service serves the file from disk. A remote one needs the compressed size up
			// front and a stream opened through RMIIO with RemoteRetry.NEVER, so a failed call is
			// not retried.
			if (app.getRemoteService().isLocal()) {
				return new FileDownloadResource(file.getFile(), fileName, uncompressedLength);
			} else {
				long compressedLength = app.getRemoteService().getSnapshotSize(file);
				// The provider opens a new remote stream each time it is called; a RemoteException
				// shows the connection error and yields null.
				return new DownloadStreamResource((InputStreamProvider) () -> {
					try {
						return RemoteInputStreamClient.wrap(app.getRemoteService().openSnapshotStream(file), RemoteRetry.NEVER);
					} catch (RemoteException e) {
						TorrenexApplication.showConnectionError(e);
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						// The download fails with a notice when the remote stream cannot be opened.
						Notification.show("Error", "The selected file is not available on the server", Notification.Type.ERROR_MESSAGE);
						throw new UncheckedIOException(e);
					}
				}, compressedLength, uncompressedLength, fileName);
			}
		} catch (RemoteException e) {
			// Failures while preparing the resource show a notice and return null instead of a
			// resource.
			TorrenexApplication.showConnectionError(e);
			return null;
		} catch (IOException e) {
			Notification.show("Error", "The selected file is not available on the server", Notification.Type.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * With hypothetical extensions x and expanded y, a.x becomes a.y; String.replace swaps every
	 * match, so a.x.x becomes a.y.y, and a length of -1 leaves the name unchanged.
	 */
	private static String buildFileName(SnapshotFile file, long uncompressedLength) {
		String fileName = file.getTargetFileName();
		SnapshotFileType fileType = file.getType();
		return fileType.isExpanded() && uncompressedLength > -1 ? fileName.replace(("." + fileType.getExtension()), ("." + fileType.getExpandedExtension())) : fileName;
	}

	/**
	 * Brings the container in line with loadItems: loaded items it lacks are added, rows no longer
	 * loaded are removed, both matched by equals, and then all rows are refreshed. A
	 * RemoteException from loadItems arrives before any change is made.
	 */
	@SuppressWarnings("unchecked")
	public void updateSelection() {
		try {
			// A copy taken before any change, so the removal pass walks the old rows while the
			// container is being modified.
			List<T> oldSelection = new ArrayList<>(getAllBeans());
			Collection<? extends T> newSelection = loadItems();
			for (T t : newSelection) {
				if (!oldSelection.contains(t)) {
					// new entries go to the top when the list is sorted descending by the column
					if (isSortedDescending()) {
						getDataContainer().addFirst(t);
					} else {
						getDataContainer().addItem(t);
					}
				}
			}
			for (T t : oldSelection) {
				if (!newSelection.contains(t)) {
					getDataContainer().removeItem(t);
				}
			}
			getDataContainer().refreshAll();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	private boolean isSortedDescending() {
		Grid<T> grid = getGrid();
		List<GridSortOrder<T>> sortOrder = grid.getSortOrder();
		// Only the primary sort order counts, and only when it is on getColumn().
		if (sortOrder.size() > 0) {
			GridSortOrder<T> gridSortOrder = sortOrder.get(0);
			return gridSortOrder.getSorted() == getColumn() && gridSortOrder.getDirection() == SortDirection.DESCENDING;
		}
		return false;
	}
	
	protected boolean isRefreshable() {
		return true;
	}

	@NotNull
	protected DateRenderer createDateRenderer() {
		// The pattern gives year-month-day hour:minute:second, 24-hour and zero-padded, with %1$
		// reusing the single date argument.
		return new DateRenderer("%tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS");
	}
	

}
