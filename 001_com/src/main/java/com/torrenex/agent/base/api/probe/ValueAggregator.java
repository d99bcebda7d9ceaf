/*
 * Declares four hooks: apply and combine return objects, while measure and accumulate return long
 * values.
 */
package com.torrenex.agent.base.api.probe;

public interface ValueAggregator {

    Object apply(Object result);

    Object combine(Object value, Object partialResult);

    long measure(Object value);

    long accumulate(Object value, long value2);

}
