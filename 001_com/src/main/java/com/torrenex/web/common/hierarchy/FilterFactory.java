/*
 * Builds the tree to display from a FilterCriteria root and a TreeView's filter settings. Without
 * an item filter the tree is returned as it is, or as a copy with children capped at maxChildCount
 * once any node reaches that count. With a filter, buildNode copies matching nodes and the
 * ancestors that lead to them, and drops disabled subtrees.
 */
package com.torrenex.web.common.hierarchy;

import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.FilterPatternList;

public class FilterFactory {

  /**
   * Upper bound on children kept per node. It is read from the system property
   * torrenex.maxTreeGridChildCount and defaults to 1000.
   */
  private static final int maxChildCount = Integer.getInteger("torrenex.maxTreeGridChildCount", 1000);
  
  private FilterFactory() {
  }

  public static ItemFilter createItemFilter(TreeView view) {
    FilterBar<?> source = view.getFilterBar();
    FilterPatternList filter = source.buildFilter();
    // When there is no pattern list, no ItemFilter is returned at all, rather than one that
    // accepts everything.
    if (filter == null) {
      return null;
    }
    return new TreeItemFilter(filter);
  }

  public static FilterCriteria createFilter(FilterCriteria tree, TreeView view) {
    ItemFilter filter = view.getItemFilter();
    if (filter == null) {
      if (hasTooManyChildren(tree)) {
        HierarchyItem limited = copyLimited(tree);
        return (FilterCriteria)limited;
      } else {
        return tree;
      }
    }
    HierarchyItem result = buildNode(tree, filter, null, view);
    return (FilterCriteria)result;
  }

  private static HierarchyItem buildNode(HierarchyItem node, ItemFilter predicate,
                                         HierarchyItem candidate, TreeView view) {
    HierarchyItem result = null;
    boolean clearChildPredicate = false;
    // The root is never tested against the predicate, and a null predicate, passed on after a
    // match in non-eager mode, copies every node.
    boolean usePredicate = !(node instanceof FilterCriteria) && predicate != null;
    boolean eager = view.isAutoExpand();
    if (usePredicate) {
      boolean matches = predicate.accepts(node);
      if (matches) {
        candidate = null;
        result = node.copyWithoutChildren();
        // In eager mode a match stays expanded only if the view highlights it. Outside eager mode
        // a match is expanded and its whole subtree is copied unfiltered.
        result.setExpanded(!eager || view.isHighlighted(node));
        clearChildPredicate = !eager;
      } else {
        if (view.isDisabled(node)) {
          // Ignore this item and all children
          return null;
        } else {
          // Only the first unmatched node on a path becomes the collapsed candidate, and deeper
          // nodes pass it on. For example, A>B>c with only c matching gives a copy of A holding c,
          // with B left out.
          if (eager && candidate == null) {
            candidate = node.copyWithoutChildren();
            candidate.setExpanded(false);
          }
        }
      }
    } else {
      result = node.copyWithoutChildren();
      result.setExpanded(predicate == null);
    }
    for (HierarchyItem child : node) {
      // No further filter needed after it has matched once
      HierarchyItem child2 = buildNode(child, clearChildPredicate ? null : predicate, candidate, view);
      if (child2 != null) {
        if (result == null) {
          if (eager) {
            result = candidate;
          } else {
            result = node.copyWithoutChildren();
            // The node does not match the predicate
            result.setExpanded(false);
          }
        }
        // In eager mode a child may return the shared candidate itself, and adding it to itself is
        // skipped.
        if (result != child2) {
          result.addChild(child2);
        }
      }
      // The cap is checked after each child, so a copied node holds at most maxChildCount
      // children.
      if (result != null && result.childCount() >= maxChildCount) {
        break;
      }
    }
    return result;
  }

  private static boolean hasTooManyChildren(FilterCriteria tree) {
    if (tree.childCount() >= maxChildCount) {
      return true;
    }
    // Any node below the root with that many children makes the search return TRUE; otherwise the
    // result is false.
    return Boolean.TRUE.equals(tree.findValue(HierarchyItem.class,
        new HierarchyItem.ValueTreeVisitor<Boolean, HierarchyItem>() {
          @Override
          public Boolean visit(HierarchyItem item) {
            if (item.childCount() >= maxChildCount) {
              return Boolean.TRUE;
            }
            return null;
          }
    }));
  }

  private static HierarchyItem copyLimited(HierarchyItem item) {
    HierarchyItem result = item.copyWithoutChildren();
    for (HierarchyItem child: item) {
      result.addChild(copyLimited(child));
      if (result.childCount() >= maxChildCount) {
        break;
      }
    }
    return result;
  }
}
