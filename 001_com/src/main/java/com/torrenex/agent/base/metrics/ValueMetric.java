/*
 * Metric that carries an arbitrary value and an explicit kind, set at construction. The value is
 * exposed through getValue and setValue, which Metric leaves empty, and the kind takes part in the
 * inherited equals and hashCode.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.interception.Span;

public class ValueMetric extends Metric implements Span {
    private Object value;
    private int kind;

    public ValueMetric(Object key, Object value, int kind) {
        super(key);
        this.value = value;
        this.kind = kind;
    }

    public ValueMetric(ProbeContext ctx, String nodeName, Object value, int kind) {
        // The key is resolved from the node name through the context's recorder, as Metric.bind
        // does.
        super(ctx, nodeName);
        this.value = value;
        this.kind = kind;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int getKind() {
        return kind;
    }
}
