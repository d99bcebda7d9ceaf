/*
 * Minimal tree node contract whose sole operation attaches a child node.
 */
package com.zendeno.mbean;

public interface TreeNode<T extends TreeNode> {
   void addChild(T child);
}
