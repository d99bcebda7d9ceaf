package com.torrenex.agent.base.support;

import com.torrenex.agent.base.metrics.Metric;

/**
 * This is a holder class for thread local reference counts. It is used to keep track of entering and leaving a particular probe for the same thread.
 */
public class ProbeStateThreadLocal extends ThreadLocal {

    protected ThreadState createState() {
        return new ThreadState();
    }

    public Metric pop() {
        return ((ThreadState)get()).leave();
    }

    public Metric take() {
        return ((ThreadState)get()).take();
    }

    public void setProbe(Metric probe) {
        ((ThreadState)get()).probe = probe;
    }

    @Override
    protected Object initialValue() {
        return createState();
    }

    public static class ThreadState {
        private int depth;
        public Metric probe;

        /**
         * Returns true only for the outermost entry, so nested entries of the same probe on one
         * thread are not counted again.
         */
        public boolean enter() {
            return depth ++ == 0;
        }

        /**
         * The stored metric is returned and cleared only when depth drops back to 0; extra leaves
         * without enters return null and keep depth at 0.
         */
        public Metric leave() {
            if (depth > 0) {
                depth --;
                if (depth == 0) {
                    Metric r = probe;
                    probe = null;
                    return r;
                }
            }
            return null;
        }

        /**
         * Takes the metric regardless of depth, leaving the depth count unchanged.
         */
        public Metric take() {
            Metric r = probe;
            probe = null;
            return r;
        }
    }
}
