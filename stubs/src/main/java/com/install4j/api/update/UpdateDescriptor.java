// Stand-in for install4j (not served by any registry): the list of updates that an update check found.
package com.install4j.api.update;

import java.util.List;

public class UpdateDescriptor {
    private final List<UpdateDescriptorEntry> entries;

    public UpdateDescriptor(List<UpdateDescriptorEntry> entries) {
        this.entries = entries;
    }

    /**
     * The update for this installation, or null if there is none.
     */
    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        return entries.isEmpty() ? null : entries.get(0);
    }
}
