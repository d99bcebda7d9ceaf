package com.torrenex.agent.base.flags;

public abstract class BaseInterceptor extends MetricHandle {
}
