/*
 * Tree node that also exposes its name, its children, and a way to reorder them.
 */
package com.zendeno.mbean;

import java.util.Comparator;
import java.util.List;

public interface NamedTreeNode<T extends NamedTreeNode> extends TreeNode<T>{
   List<T> getChildren();

   String getName();

   void sortChildren(Comparator<T> comparator);
}
