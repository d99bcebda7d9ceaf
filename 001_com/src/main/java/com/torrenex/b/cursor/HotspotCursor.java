/*
 * Collects call-site statistics for one hotspot, taking counts and times from matching payloads
 * instead of whole nodes. The constructor does all the setup. It copies the cursor and records the
 * path above rootNode. It then finds the hotspot entry whose backtrace tree is the node where that
 * path branches, and keeps the hotspot's type and that entry's descriptions. apply is not
 * supported.
 */
package com.torrenex.b.cursor;

import com.torrenex.agent.probe.Payload;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionTree;

public class HotspotCursor extends PathCursor {
    private int hotspotType;
    private String description;
    private String serverDescription;

    public HotspotCursor (ProbeHotspots hotspots, TransactionTree rootNode, TransactionCursorImpl cursor, boolean isGrouped) {
        // isGrouped becomes PathCursor's ignorePolicy, so a grouped hotspot matches paths without
        // comparing policy types.
        super(isGrouped);
        copyFrom(cursor);
        groupSiteName = rootNode.getInfo();
        // fillTail false keeps a policy type on every path entry, including the last one.
        TransactionTree node = collectPath(rootNode, false);

        // find the descriptions inside the hotspot data
        for (ProbeHotspots.PrimaryEntry e : hotspots.getEntries()) {
            // Identity comparison; if no entry matches, both descriptions stay null and only
            // payloads with null descriptions are counted.
            if (e.getBacktraceTree() == node) {
                description = e.getDescription();
                serverDescription = e.getServerDescription();
                break;
            }
        }
        hotspotType = hotspots.getType();
    }

    @Override
    protected void addTreeSample (TorrenexCallSite callSite, TransactionTree tree) {
        // A node can add several samples, one per payload that matches type, description and
        // server, each with that payload's own count and time.
        for (Payload p : tree.getPayloads()) {
            // check payload type, description and server description for equality
            if (p.getType() == hotspotType &&
                (description == null ? p.getDescription() == null : description.equals(p.getDescription())) &&
                (serverDescription == null ? p.getServer() == null : serverDescription.equals(p.getServer())))
                addSample(callSite, p.getCount(), p.getTime());
        }
    }

    @Override
    public MappedCursor apply(TransactionTree tree, TransactionCursorImpl cursor) {
        throw new UnsupportedOperationException();
    }
}
