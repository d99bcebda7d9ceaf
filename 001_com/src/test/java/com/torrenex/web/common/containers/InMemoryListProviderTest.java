package com.torrenex.web.common.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class InMemoryListProviderTest {

    /** Dropping a row before or after another puts it right next to that row. */
    @Test
    void insertsNextToTheTargetItem() {
        InMemoryListProvider<String> provider = new InMemoryListProvider<>();
        provider.addItem("a");
        provider.addItem("b");
        provider.addItem("c");

        provider.insertBefore("c", "x");
        assertEquals(Arrays.asList("a", "b", "x", "c"), provider.getItems());
        provider.insertAfter("a", "y");
        assertEquals(Arrays.asList("a", "y", "b", "x", "c"), provider.getItems());

        // An absent target puts the item at the front (before) or at the end (after).
        provider.insertBefore("missing", "f");
        provider.insertAfter("missing", "e");
        assertEquals(Arrays.asList("f", "a", "y", "b", "x", "c", "e"), provider.getItems());
    }
}
