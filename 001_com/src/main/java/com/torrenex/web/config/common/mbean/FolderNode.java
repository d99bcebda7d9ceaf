/*
 * Tree node for a folder level of the MBean tree. It marks itself with the prefix "F#", shows the
 * FOLDER4 icon, and also implements PrioritizedNode and IconItem.
 */
package com.torrenex.web.config.common.mbean;

import com.zendeno.mbean.PrioritizedNode;
import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public class FolderNode extends BrowserNode implements PrioritizedNode, IconItem
{
    public FolderNode(String label) {
        super(label);
    }

    @Override
    protected String getPrefix() {
        return "F#";
    }

    @Override
    public FontIcon getIcon() {
        return IconSet.FOLDER4;
    }
}
