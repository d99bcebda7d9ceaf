/*
 * Accumulates metrics that share one key and keeps a merged copy of their children. Each add sums
 * times and count into this object through the inherited add, then folds every child of the added
 * metric into leaves. Children that are equal under their own equals share one entry. The
 * KeyedMetric constructor calls add, so the children of the first metric are merged as well.
 */
package com.torrenex.agent.base.metrics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Also keeps merged copies of the children of the added metrics.
 */
public class AggregatedMetric extends StreamableMetric {
    private Map<Metric, Metric> leaves;

    public AggregatedMetric(Metric metric) {
        super(metric);
    }

    @Override
    public Collection<Metric> getChildren() {
        return leaves == null ? null : leaves.keySet();
    }

    private void mergeChild(Metric child) {
        if (leaves == null) {
            leaves = new HashMap<Metric, Metric>(5);
        }
        Metric save = leaves.get(child);
        if (save == null) {
            // The first child of its kind is cloned before storing, so later sums land in the copy
            // and never change the metric that was passed in.
            save = (Metric) child.clone();
            leaves.put(save, save);
        } else {
            save.add(child);
        }
    }

    public void add(Metric snd) {
        super.add(snd);
        addChildren(snd);
    }

    /**
     * Merges the children of snd into this
     */
    private void addChildren(Metric snd) {
        if (snd.getChildren() != null) {
            for (Metric child : snd.getChildren()) {
                mergeChild(child);
            }
        }
    }
}
