/*
 * Tree grid that lists a given collection of methods, one node per AttributeValue, each labelled
 * by method name and formatted parameters, under a Method column with no count column.
 */
package com.torrenex.web.config.recording.methods;

import com.torrenex.agent.result.AttributeValue;
import com.torrenex.util.DescriptorFormatter;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;

import java.util.Collection;

public class MethodItems extends HierarchyTreeGrid {
    private Collection<AttributeValue> methods;

    public MethodItems(Collection<AttributeValue> methods) {
        this.methods = methods;
        // postConstruct runs after the collection is stored, since populate iterates it.
        postConstruct();
    }
    
    @Override
    protected void populate() {
        for (AttributeValue value : methods) {
            // The formatted parameter list tells overloads apart. Each node gets count 1 and keeps
            // the AttributeValue as its value for the picker's listener.
            addNodeWithValue(value.getMethodName()+DescriptorFormatter.formatParameters(value.getDescriptor()), 1, value);
        }
    }
    
    @Override
    public char getPathSeparator() {
        return 0;
    }
    
    @Override
    protected boolean hasCountColumn() {
        return false;
    }

    @Override
    protected String getNameCaption() {
        return "Method";
    }
}
