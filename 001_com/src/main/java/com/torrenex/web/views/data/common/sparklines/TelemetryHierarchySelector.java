package com.torrenex.web.views.data.common.sparklines;

import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;

/**
 * Dialog for choosing a telemetry of the server; the nodes carry their TelemetryType as memento.
 */
@SuppressWarnings("serial")
public class TelemetryHierarchySelector extends HierarchySelectWindow {

	public TelemetryHierarchySelector(SelectionListener2 listener) {
		super(listener);
		initWindow();
	}

	@Override
	protected HierarchyTreeGrid createTreeGrid() {
		return new TelemetryTree(loadTypes());
	}

	@Override
	protected String getItemName(boolean plural) {
		return plural ? "telemetries" : "telemetry";
	}

	static Collection<TelemetryType> loadTypes() {
		try {
			return TorrenexApplication.getInstance().getRemoteService().getAvailableTelemetryTypes();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return Collections.emptyList();
		}
	}

	/**
	 * The visible telemetries, split into a hierarchy on '/'.
	 */
	private static class TelemetryTree extends HierarchyTreeGrid {
		private final Collection<TelemetryType> types;

		TelemetryTree(Collection<TelemetryType> types) {
			this.types = types;
			postConstruct();
		}

		@Override
		protected boolean hasCountColumn() {
			return false;
		}

		@Override
		protected void populate() {
			for (TelemetryType type : types) {
				if (type.isVisible()) {
					addNodeWithValue(type.getName(), 1, type);
				}
			}
		}

		@Override
		protected String getNameCaption() {
			return "Telemetry";
		}

		@Override
		public char getPathSeparator() {
			return '/';
		}
	}
}
