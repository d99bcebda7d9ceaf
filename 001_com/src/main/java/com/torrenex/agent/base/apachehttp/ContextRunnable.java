package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.probe.SpanHandle;

class ContextRunnable implements Runnable {
     private final SpanHandle context;
     private final Runnable delegate;

     public ContextRunnable(final SpanHandle context, final Runnable delegate) {
          this.context = context;
          this.delegate = delegate;
     }

     public void run() {
          // Sets the captured context on the running thread's state for the run, then restores the
          // previous one even when the delegate throws.
          final HookContext state = HttpUrlConnectionTracker.currentState();
          final SpanHandle previous = state.context;
          state.context = this.context;
          try {
               this.delegate.run();
          }
          finally {
               // The context the thread held before is restored.
               state.context = previous;
          }
     }
}
