/*
 * Callback that appends a tree item's action HTML; appending nothing means no actions.
 */
package com.torrenex.web.common.hierarchy;

public interface TreeItemActions {

  void addTreeItemActions(StringBuilder html);
}
