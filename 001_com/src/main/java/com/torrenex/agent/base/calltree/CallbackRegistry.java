/*
 * Routes probe data to the ProbeStats registered under a key, with subclasses choosing the key: a
 * metric's name, a control object's descriptor text, or its control id. enableDepth counts
 * registrations, one step per addListeners or removeListeners call, and dispatch returns early
 * unless it is above zero. Each map value is either one ProbeStats or an array of them, so
 * dispatch handles both shapes and skips null slots.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.metrics.Metric;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for keeping track of event callbacks. Used to record the events of a probe to all callbacks
 */
public abstract class CallbackRegistry {
    /**
     * Holds a single ProbeStats per key until a second listener arrives, then a ProbeStats[] that
     * may contain null holes left by removals.
     */
    protected ConcurrentHashMap<Object, Object> listeners = new ConcurrentHashMap<Object, Object>();
    private int enableDepth = 0;

    /**
     * Example for key x: adding A stores A, adding B stores [A,B], removing A leaves [null,B], and
     * adding C fills the hole to give [C,B]; with no hole the array grows by exactly one.
     */
    protected void addListener(Object key, ProbeStats listener) {
        Object old = listeners.get(key);
        if (old == null) {
            listeners.put(key, listener);
        } else {
            if (old instanceof ProbeStats) {
                ProbeStats[] olds = new ProbeStats[2];
                olds[0] = (ProbeStats) old;
                olds[1] = listener;
                listeners.put(key, olds);
            } else if (old instanceof ProbeStats[]) {
                ProbeStats[] olds = (ProbeStats[]) old;
                for (int i = 0; i < olds.length; i++) {
                    if (olds[i] == null) {
                        olds[i] = listener;
                        return;
                    }
                }
                ProbeStats[] news = new ProbeStats[olds.length + 1];
                System.arraycopy(olds, 0, news, 0, olds.length);
                news[olds.length] = listener;
                listeners.put(key, news);
            }
        }
    }

    /**
     * A single entry is removed only when it is this very listener; in an array the matching slots
     * are nulled, so the array keeps its length and the key stays mapped.
     */
    protected void removeListener(Object key, ProbeStats listener) {
        Object old = listeners.get(key);
        if (old == listener) {
            listeners.remove(key);
        } else {
            if (old instanceof ProbeStats[]) {
                ProbeStats[] olds = (ProbeStats[]) old;
                for (int i = 0; i < olds.length; i++) {
                    if (olds[i] == listener) {
                        olds[i] = null;
                    }
                }
            }
        }
    }

    public void addListeners(String[] keys, ProbeStats listener) {
        // Depth rises once per call however many keys there are, so each addListeners needs one
        // removeListeners to undo it.
        enableDepth++;
        for (String key : keys) {
            addListener(key, listener);
        }
    }

    public void removeListeners(String[] keys, ProbeStats listener) {
        enableDepth--;
        for (String key : keys) {
            removeListener(key, listener);
        }
    }

    public boolean isEnabled() {
        return enableDepth > 0;
    }

    public void reset() {
        enableDepth = 0;
        listeners.clear();
    }

    public static class ProbeDispatcher extends CallbackRegistry {
        public void dispatch(Metric metric) {
            if (!isEnabled()) return;
            // Metrics are routed by getName(), so listener keys must be registered under that
            // value.
            Object listenerList = listeners.get(metric.getName());
            if (listenerList == null) return;
            if (listenerList instanceof ProbeStats) {
                ((ProbeStats) listenerList).addMetric(metric);
            } else {
                for (ProbeStats listener : (ProbeStats[]) listenerList) {
                    if (listener != null) listener.addMetric(metric);
                }
            }
        }
    }

    public static class NameDispatcher extends CallbackRegistry {
        public void dispatch(ControlObject cobject, int i, BaseProbeEvent event) {
            if (!isEnabled()) return;
            Object listenerList = listeners.get(keyOf(cobject));
            if (listenerList == null) return;
            if (listenerList instanceof ProbeStats) {
                ((ProbeStats) listenerList).recordEvent(i, event);
            } else {
                for (ProbeStats listener : (ProbeStats[]) listenerList) {
                    if (listener != null) listener.recordEvent(i, event);
                }
            }
        }

        protected Object keyOf(ControlObject cobject) {
            return cobject.getDescriptor() != null ? cobject.getDescriptor().toString() : null;
        }
    }

    /**
     * Keys are stored as Integer, so every registered key must parse as a decimal int, else
     * Integer.valueOf throws NumberFormatException, and must match what getControlId returns.
     */
    public static class IdDispatcher extends NameDispatcher {
        @Override
        protected void addListener(Object key, ProbeStats listener) {
            super.addListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected void removeListener(Object key, ProbeStats listener) {
            // Converting here too lets removal find the Integer key that addListener stored.
            super.removeListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected Object keyOf(ControlObject cobject) {
            return cobject.getControlId();
        }
    }
}
