/*
 * Interface with no code of its own: implementations supply tracker lookup, enter calls that
 * return a long handle, release by handle, metric filling and frame capture. Callers must handle
 * the null that getTracker and captureFrame may return.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.metrics.Metric;

import javax.annotation.Nullable;

public interface AgentBridge {

  @Nullable MetricId getTracker(String group, String name, boolean create);

  void onReset();

  long enterNamed(String name, int type, boolean flag);

  long enterIndexed(int id, String name, int type, boolean flag);

  long enterNode(MetricKey key, int type, boolean flag);

  boolean releaseObject(long handle, Object value);

  void fillFooter(Metric metric, int id);

  void fillFromDescriptor(SpanHandle handle, Metric metric, int id);

  @Nullable SpanHandle captureFrame(boolean first, boolean second, int id);
}
