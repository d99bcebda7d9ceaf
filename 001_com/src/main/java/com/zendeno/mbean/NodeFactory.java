package com.zendeno.mbean;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

/**
 * Creates the root, the attribute nodes and the labeled value nodes that MBeanTreeBuilder links
 * into a tree; each node receives its value and open type.
 */
public interface NodeFactory<T extends TreeNode, R extends TreeNode> {
   R createRoot();

   T createAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType<?> openType);

   T createNode(String label, Object value, OpenType<?> openType);
}
