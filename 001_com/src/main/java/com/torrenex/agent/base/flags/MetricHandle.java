package com.torrenex.agent.base.flags;

public abstract class MetricHandle {
}
