/*
 * Row for one call tree node, taking its time from the node and its label from the class name,
 * method name and line.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.agent.calltree.CallTreeNode;

/**
 * Tree item wrapping a call tree node.
 */
public class MethodTreeItem extends AbstractSampleTreeItem {

    private CallTreeNode element;

    private String description;

    public MethodTreeItem(CallTreeNode element) {
        super(element.getTime());
        this.element = element;
    }

    @Override
    public String getName() {
        if (description == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(element.getClassName());
            sb.append(".");
            sb.append(element.getMethodName());
            int line = element.getLine();
            if (line > 0) {
                sb.append(" (line: ");
                sb.append(line);
                sb.append(")");
            }
            description = sb.toString();
        }
        return description;
    }
}
