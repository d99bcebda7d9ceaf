/*
 * Leaf tree node that carries the JMX object name of one MBean. MBeanBrowser treats selecting a
 * node of this type as selecting an MBean and passes getObjectName to the agent service. Its
 * prefix is "M#" and its icon is CUBE.
 */
package com.torrenex.web.config.common.mbean;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public class MBeanNode extends BrowserNode implements IconItem
{
    public static final IconSet ICON = IconSet.CUBE;
    private String objectName;

    public MBeanNode(String label, String objectName) {
        super(label);
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    @Override
    protected String getPrefix() {
        return "M#";
    }

    @Override
    public FontIcon getIcon() {
        return ICON;
    }
}
