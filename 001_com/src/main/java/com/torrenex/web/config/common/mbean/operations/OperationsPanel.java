/*
 * Full-size container that holds one OperationGrid and forwards MBean results to it.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.config.common.mbean.MBeanBrowser;

public class OperationsPanel extends CompactLayout {

    private OperationGrid operationGrid;

    public OperationsPanel(MBeanBrowser hostDetailsPanel) {
        setSizeFull();

        operationGrid = new OperationGrid(hostDetailsPanel);
        addComponent(operationGrid);
    }

    public void update(MBeanResult result, boolean checkChanged) {
        // checkChanged passes through unchanged; the grid decides whether to reload.
        operationGrid.update(result, checkChanged);
    }

}
