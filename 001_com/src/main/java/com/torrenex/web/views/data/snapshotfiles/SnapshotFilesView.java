/*
 * Data view that fills its layout with one SnapshotFileSelector and exposes its selected VM to it.
 * Data updates reload the selector, and a refresh also updates its selection. The view reports
 * differential updates and uses "snapshots" as its history target.
 */
package com.torrenex.web.views.data.snapshotfiles;

import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.DataView;
import com.vaadin.ui.VerticalLayout;

/**
 * View for snapshot files
 */
public class SnapshotFilesView extends DataView {

	/**
	 * Created during field initialization and handed this view before the constructor body runs,
	 * so the selector must not need the view's layout.
	 */
	private SnapshotFileSelector fileSelector = new SnapshotFileSelector(this);

    public static final String TITLE = "Snapshot Files";

    public SnapshotFilesView(final DataViewContext context) {
		super(TITLE, context);
        VerticalLayout verticalLayout = new CompactLayout();
        verticalLayout.setSizeFull();
        verticalLayout.addComponent(fileSelector);
        // An expand ratio of 1 lets the grid take all the vertical space.
        verticalLayout.setExpandRatio(fileSelector, 1f);
		setContent(verticalLayout);
	}
	
	public static final String HISTORY_ID = "snapshots";

	@Override
	public void updateData() {
        // Each data update fetches the snapshot list again.
        fileSelector.reload();
	}

    
    @Override
    public void refreshTriggered() {
        super.refreshTriggered();
        // Base refresh handling runs first, then the selector's selection is updated.
        fileSelector.updateSelection();
    }

    @Override
    protected boolean isDifferentialUpdate() {
        return true;
    }

    @Override
    public String getHistoryTargetId() {
        return HISTORY_ID;
    }

}
