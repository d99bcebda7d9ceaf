/*
 * Turns ProbeHotspots data for one probe type into a hot spot tree. Each primary entry becomes a
 * HotSpotItem. Below it come one RecordingItem per known secondary probe type, holding that type's
 * entries, and then a Cumulated backtraces group when the entry has a backtrace. Descriptions
 * switch to the full form whenever the entries at one level carry more than one server
 * description, so rows from different servers stay apart. The probe type given to the constructor
 * supplies the icon.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.vaadin.server.FontIcon;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides formatting information for presenting hotspots in a tree structure.
 */
public class ProbeHotspotsTreeView extends HotSpotView<ProbeHotspots> {

    /**
     * Probe type this tree shows. It is set once in the constructor and used for the icon.
     */
    private ProbeType recording;

    /**
     * Constructs new instance bound to the given probe type
     */
    public ProbeHotspotsTreeView(ProbeType probeType) {
        this.recording = probeType;
    }

    /**
     * @return the value of the probeType
     */
    public ProbeType getRecording() {
        return recording;
    }

    @Override
    public String getName() {
        return "probe_hotspots_tree";
    }

    @Override
    public FontIcon getIcon() {
        return recording.getIcon();
    }

    @Override
    protected void buildItems(FilterCriteria root, ProbeHotspots data) {
        Collection<ProbeHotspots.PrimaryEntry> entries = data.getEntries();
        // Decided once for all primary entries, so every row at this level uses one description
        // style.
        boolean varyingDescriptions = hasVaryingServerDescriptions(entries);
        for (ProbeHotspots.PrimaryEntry entry : entries) {
            addEntry(entry, root, varyingDescriptions);
        }
    }

    private void addEntry(ProbeHotspots.PrimaryEntry entry, FilterCriteria root, boolean varyingDescriptions) {
        String message;
        if (varyingDescriptions) {
            message = entry.getFullDescription();
        } else {
            message = entry.getDescription();
        }
        HotSpotItem item = new HotSpotItem(message, entry.getTime(), (int)entry.getCount());
        root.addChild(item);
        // Secondary groups are added before the backtrace group, so they come first among the
        // row's children.
        addSecondaryEntries(entry, item);
        addBacktrace(entry, item);
    }

    private void addBacktrace(ProbeHotspots.PrimaryEntry entry, TransactionTreeItem item) {
        TransactionTree tree = entry.getBacktraceTree();
        // Only a backtrace with children produces the group, so entries without one get no empty
        // node.
        if (tree.getChildCount() > 0) {
            CumulatedBacktraceNode backtraceItem = new CumulatedBacktraceNode();
            item.addChild(backtraceItem);
            addChildren(tree, backtraceItem);
        }
    }

    private void addSecondaryEntries(ProbeHotspots.PrimaryEntry entry, TransactionTreeItem root) {
        Collection<ProbeHotspots.SecondaryEntry> secondaryEntries = entry.getSecondaryEntries();
        // Entries without secondary data get no recording groups.
        if (secondaryEntries.size() > 0) {
            Map<Integer, List<ProbeHotspots.Entry>> payloads = groupByType(secondaryEntries);
            for (Map.Entry<Integer, List<ProbeHotspots.Entry>> e : payloads.entrySet()) {
                ProbeType recording = ProbeType.forProbeType(e.getKey());
                // A null probe type skips the whole list of entries for that key.
                if (recording != null) {
                    RecordingItem recordingItem = new RecordingItem(recording);
                    root.addChild(recordingItem);
                    List<ProbeHotspots.Entry> list = e.getValue();
                    addSecondaryItems(recordingItem, list);
                }
            }
        }
    }

    private void addSecondaryItems(RecordingItem root, List<ProbeHotspots.Entry> secondaryEntries) {
        // Checked per recording group, separately from the primary level.
        boolean varyingDescriptions = hasVaryingServerDescriptions(secondaryEntries);
        for (ProbeHotspots.Entry entry : secondaryEntries) {
            String message;
            if (varyingDescriptions) {
                message = entry.getFullDescription();
            } else {
                message = entry.getDescription();
            }
            root.addChild(new ShowTreeItem(message, entry.getTime(), (int)entry.getCount()));
        }
    }

    private boolean hasVaryingServerDescriptions(Collection<? extends ProbeHotspots.Entry> entries) {
        Set<String> descriptions = new HashSet<String>();
        for (ProbeHotspots.Entry entry : entries) {
            String serverDescription = entry.getServerDescription();
            descriptions.add(serverDescription);
        }
        // True only with at least two distinct server descriptions. Two entries from one server
        // give a set of size 1 and short descriptions; entries from two servers give 2 and full
        // descriptions. An empty collection gives false.
        return descriptions.size() > 1;
    }

    /**
     * Groups {@code entries} by probe type
     */
    public static Map<Integer, List<ProbeHotspots.Entry>> groupByType(Collection<ProbeHotspots.SecondaryEntry> entries) {
        Map<Integer, List<ProbeHotspots.Entry>> result = new HashMap<Integer, List<ProbeHotspots.Entry>>();
        for (ProbeHotspots.SecondaryEntry entry : entries) {
            // computeIfAbsent creates the list on the first entry of a type. Each list keeps the
            // input order, while the HashMap gives no order between types.
            List<ProbeHotspots.Entry> list = result.computeIfAbsent(entry.getType(), ignoredType-> new LinkedList<>());
            list.add(entry);
        }
        return result;
    }

}
