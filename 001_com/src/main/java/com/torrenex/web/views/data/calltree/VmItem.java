/*
 * Row for one VM, showing the given name and time with a VM icon.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public class VmItem extends AbstractSampleTreeItem implements IconItem {

    private String name;

    public VmItem(String name, long time) {
        super(time);            
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FontIcon getIcon() {
        return IconSet.VM;
   }
}
