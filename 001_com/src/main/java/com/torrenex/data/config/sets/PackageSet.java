package com.torrenex.data.config.sets;

import com.torrenex.agent.config.recording.PackageEntry;

import java.util.Collection;

public class PackageSet extends AbstractSet<PackageEntry> {

    public PackageSet() {
    }

    public PackageSet(String name, Collection<? extends PackageEntry> items) {
        super(name, items);
    }
}
