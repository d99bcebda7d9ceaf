/*
 * Toolbar action that invokes the operation selected in an OperationGrid by delegating to its
 * invokeSelected.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;

public class InvokeAction extends AbstractSelectorAction<Selector<OperationWrapper>> {

    public static final String ID = "invokeAction";

    public InvokeAction(OperationGrid grid) {
        super(grid, "Invoke", 13, null, IconSet.INVOKE);
    }

    @Override
    public String getElementId() {
        return ID;
    }

    @Override
    public String getDescription() {
        // With the grid's item name this reads "Invoke the currently selected MBean operation".
        return "Invoke the currently selected " + getGrid().getItemName(true);
    }

    protected OperationGrid getGrid() {
        // The constructor only accepts an OperationGrid, which is what this cast expects back from
        // the superclass.
        return (OperationGrid) super.getSelector();
    }

    @Override
    public void execute() {
        getGrid().invokeSelected();
    }

    @Override
    protected Selector getSelector() {
        return getGrid();
    }
}
