/*
 * Selection window that shows the given methods in a MethodItems grid and reports the user's
 * choice to the selection listener.
 */
package com.torrenex.web.config.recording.methods;

import com.torrenex.agent.result.AttributeValue;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;

import java.util.Collection;

public class MethodPicker extends HierarchySelectWindow {

    private Collection<AttributeValue> methods;

    public MethodPicker(Collection<AttributeValue> methods, SelectionListener2 selectionListener) {
        super(selectionListener);
        this.methods = methods;
        // The methods field is assigned before initWindow, so it is already set whenever
        // createTreeGrid hands it to MethodItems.
        initWindow();
    }
    
    @Override
    protected HierarchyTreeGrid createTreeGrid() {
        return new MethodItems(methods);
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "methods" : "method";
    }
}
