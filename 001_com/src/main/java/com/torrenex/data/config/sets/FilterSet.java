package com.torrenex.data.config.sets;

import com.torrenex.agent.config.recording.FilterEntry;

import java.util.Collection;

public class FilterSet extends AbstractSet<FilterEntry> {

    public FilterSet() {
    }

    public FilterSet(String name, Collection<? extends FilterEntry> items) {
        super(name, items);
    }
}
