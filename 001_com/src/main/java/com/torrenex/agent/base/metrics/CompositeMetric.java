/*
 * Builds one node of a call tree: a metric that owns child metrics and a list of secondary events.
 * addChild and addChildren fold children into a map so that children equal under their equals
 * become one summed entry; special children are dropped. collectNodes walks this node and its
 * children to gather descriptors by name. clone copies the child map deeply.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ValueSnapshot;
import com.torrenex.agent.base.event.SecondaryEvent;
import com.torrenex.agent.base.interception2.ProbeContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeMetric extends Metric {
    /**
     * Each child is stored as both key and value, so get returns the stored instance that later
     * equal children are added into.
     */
    private Map<Metric, Metric> children;
    private List<SecondaryEvent> details;

    public CompositeMetric(ProbeContext ctx, String nodeName) {
        super(ctx, nodeName);
    }

    /**
     * snapshot is optional
     */
    public CompositeMetric(ProbeContext recorder, String name, ValueSnapshot snapshot) {
        this(recorder, name);
        // A null snapshot hands this metric to ErrorReporter.mergeMetric instead of setting the
        // hit count and time.
        if (snapshot == null) {
            ErrorReporter.mergeMetric(recorder, this);
        } else {
            setHitCount(snapshot.getCount());
            // The time field is filled from the snapshot's timestamp, not from a duration.
            setTime(snapshot.getTimestamp());
        }
    }

    @Override
    public Collection<Metric> getChildren() {
        return children == null ? null : children.keySet();
    }

    public List<SecondaryEvent> getDetails() {
        return details;
    }

    public void clearDetails() {
        this.details = null;
    }

    public void addChild(Metric child) {
        // A child whose hitCount equals specialValue never enters the map.
        if (child.isSpecial()) {
            return;
        }
        if (children == null) {
            children = new HashMap<Metric, Metric>(5);
        }
        Metric save = children.get(child);
        if (save == null) {
            // The first child is kept as it is, not copied, so adding an equal child later changes
            // that caller's object.
            children.put(child, child);
        } else {
            save.add(child);
        }
    }

    public void addDetail(SecondaryEvent ev) {
        // Sentinel events are skipped here; addDetails below adds every event of the collection
        // without that check.
        if (ev.isSentinel()) {
            return;
        }
        if (details == null) {
            details = new ArrayList<SecondaryEvent>(5);
        }
        details.add(ev);
    }

    public void addDetails(Collection<SecondaryEvent> evs) {
        if (evs != null) {
            if (details == null) {
                details = new ArrayList<SecondaryEvent>(evs);
            } else {
                details.addAll(evs);
            }
        }
    }

    public void addChildren(Collection<? extends Metric> newChildren) {
        if (newChildren == null) {
            return;
        }
        // Only this bulk path locks the composite; a direct addChild call does not.
        synchronized (this) {
            for (Metric c : newChildren) {
                addChild(c);
            }
        }
    }

    @Override
    public void collectNodes(Map<String, Descriptor> nodes) {
        super.collectNodes(nodes);
        if (children != null) {
            synchronized (this) {
                for (Metric child : children.keySet()) {
                    child.collectNodes(nodes);
                }
            }
        }
    }

    @Override
    public Object clone() {
        // super.clone copies the details reference, so the copy and the original share one details
        // list.
        CompositeMetric m = (CompositeMetric) super.clone();
        if (children != null) {
            m.children = new HashMap<Metric, Metric>(children.size());
            // Each child is cloned and stored under itself, so sums into the copy's children leave
            // the original tree unchanged.
            for (Metric child : children.keySet()) {
                Metric clonedChild = (Metric) child.clone();
                m.children.put(clonedChild, clonedChild);
            }
        }
        return m;
    }
}
