package com.torrenex.web.common.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.web.common.filterbar.FilterBar;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FilterFactoryTest {

    static class Item extends HierarchyItem {
        private final String name;

        Item(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    static class View implements TreeView {
        private final ItemFilter filter;
        private final boolean autoExpand;
        private final Predicate<HierarchyItem> disabled;

        View(ItemFilter filter, boolean autoExpand, Predicate<HierarchyItem> disabled) {
            this.filter = filter;
            this.autoExpand = autoExpand;
            this.disabled = disabled;
        }

        @Override
        public FilterBar<?> getFilterBar() {
            return null;
        }

        @Override
        public ItemFilter getItemFilter() {
            return filter;
        }

        @Override
        public boolean isAutoExpand() {
            return autoExpand;
        }

        @Override
        public boolean isHighlighted(HierarchyItem item) {
            return false;
        }

        @Override
        public boolean isDisabled(HierarchyItem item) {
            return disabled.test(item);
        }
    }

    /** root > a > b > (c, match), root > x > y */
    private static FilterCriteria tree() {
        FilterCriteria root = new FilterCriteria(new TreeDataProvider2<>(HierarchyItem.class));
        Item a = new Item("a");
        root.addChild(a);
        Item b = new Item("b");
        a.addChild(b);
        b.addChild(new Item("c"));
        b.addChild(new Item("match"));
        Item x = new Item("x");
        root.addChild(x);
        x.addChild(new Item("y"));
        return root;
    }

    private static String names(HierarchyItem item) {
        return item.getName() + item.getChildren().stream().map(FilterFactoryTest::names)
                .collect(Collectors.joining(",", item.hasChildren() ? "(" : "", item.hasChildren() ? ")" : ""));
    }

    private static HierarchyItem child(HierarchyItem item, String name) {
        return item.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().get();
    }

    /** The search box keeps matches with their ancestors (collapsed) and everything below a match. */
    @Test
    void filterKeepsMatchesWithTheirPath() {
        FilterCriteria tree = tree();
        FilterCriteria filtered = FilterFactory.createFilter(tree, new View(item -> item.getName().startsWith("b"), false, item -> false));

        assertEquals("<root>(a(b(c,match)))", names(filtered));
        HierarchyItem a = child(filtered, "a");
        assertFalse(a.isExpanded());
        assertTrue(child(a, "b").isExpanded());
        // The original tree is left as it was.
        assertEquals("<root>(a(b(c,match)),x(y))", names(tree));
    }

    /** With auto-expand, the unmatched chain above a match collapses into its topmost node. */
    @Test
    void autoExpandDropsUnmatchedNodesBetween() {
        FilterCriteria filtered = FilterFactory.createFilter(tree(), new View(item -> item.getName().equals("match"), true, item -> false));

        assertEquals("<root>(a(match))", names(filtered));
        assertFalse(child(filtered, "a").isExpanded());
    }

    /** A disabled node hides its whole subtree, even a match below it; no filter keeps the tree itself. */
    @Test
    void disabledNodesAreHiddenAndNoFilterKeepsTheTree() {
        FilterCriteria filtered = FilterFactory.createFilter(tree(),
                new View(item -> item.getName().equals("match") || item.getName().equals("y"), false, item -> item.getName().equals("b")));
        assertEquals("<root>(x(y))", names(filtered));

        FilterCriteria tree = tree();
        assertSame(tree, FilterFactory.createFilter(tree, new View(null, false, item -> false)));
    }
}
