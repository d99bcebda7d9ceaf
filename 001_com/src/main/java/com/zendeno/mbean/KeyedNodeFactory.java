/*
 * Creates the root and nodes for the object-name tree, and formats key/value pairs as node names.
 */
package com.zendeno.mbean;

public interface KeyedNodeFactory<T extends NamedTreeNode, R extends T> {
   R createRoot();

   T createNode(String name, String objectName);

   T createNode(String name);

   String formatPair(String key, String value);
}
