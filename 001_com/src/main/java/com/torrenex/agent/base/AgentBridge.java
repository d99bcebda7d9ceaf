package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.MetricSet;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.metrics.Metric;

import javax.annotation.Nullable;

/**
 * Metric registration returns long handles that later calls to setValue use.
 */
public interface AgentBridge {

  /**
   * May return null, for instance when create is false and no match exists.
   */
  @Nullable MetricId findMetric(String group, String name, boolean create);

  void reset();

  long registerByName(String name, int type, boolean flag);

  long registerById(int id, String name, int type, boolean flag);

  long registerByKey(MetricKey key, int type, boolean flag);

  boolean setValue(long handle, Object value);

  void unregister(Metric metric, int id);

  void addMetric(MetricSet metricSet, Metric metric, int id);

  /**
   * May return null; callers must check before use.
   */
  @Nullable MetricSet createMetricSet(boolean first, boolean second, int id);
}
