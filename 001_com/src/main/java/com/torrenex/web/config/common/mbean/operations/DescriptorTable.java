/*
 * Presents an MBean descriptor and a value as a tree table built by MBeanTreeBuilder.
 */
package com.torrenex.web.config.common.mbean.operations;

import com.zendeno.mbean.MBeanTreeBuilder;
import com.torrenex.web.config.common.mbean.tree.TreeTable;

import javax.management.Descriptor;

public class DescriptorTable extends TreeTable {

    public DescriptorTable(Descriptor descriptor, Object value) {
        super();
        // Built once in the constructor, so each table is fixed to one descriptor and value.
        setActiveFilter(MBeanTreeBuilder.buildTree(descriptor, value, this), true);
    }

    @Override
    protected int getMaxWidth() {
        return 600;
    }

    @Override
    protected int getMaxHeight() {
        return 200;
    }
}
