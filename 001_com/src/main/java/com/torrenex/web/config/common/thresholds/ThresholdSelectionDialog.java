package com.torrenex.web.config.common.thresholds;

import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;

import java.util.Collection;

/**
 * Picks one threshold of a group; the memento of each chosen node is its ThresholdIdentifier.
 */
public class ThresholdSelectionDialog extends HierarchySelectWindow {

	private final Collection<ThresholdIdentifier> thresholds;

	public ThresholdSelectionDialog(Collection<ThresholdIdentifier> thresholds, SelectionListener2 listener) {
		super(listener);
		// set before initWindow, which builds the tree from it
		this.thresholds = thresholds;
		initWindow();
	}

	@Override
	protected HierarchyTreeGrid createTreeGrid() {
		return new HierarchyTreeGrid() {
			{
				postConstruct();
			}

			@Override
			protected void populate() {
				for (ThresholdIdentifier identifier : thresholds) {
					addNodeWithValue(ThresholdNames.format(identifier), 1, identifier);
				}
			}

			@Override
			protected boolean hasCountColumn() {
				return false;
			}

			@Override
			protected String getNameCaption() {
				return "Threshold";
			}

			@Override
			public char getPathSeparator() {
				// threshold names are not split into levels
				return '\n';
			}
		};
	}

	@Override
	protected String getItemName(boolean plural) {
		return plural ? "thresholds" : "threshold";
	}
}
