package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.flags.BaseConfig;

/**
 * Settings of the exception probe, which has no options of its own beyond the scripts BaseConfig
 * loads, so nothing is read from or written to the element.
 */
public class ExceptionConfig extends BaseConfig {
    @Override
    public void attach(Object element) {
    }

    @Override
    public void detach(Object element) {
    }
}
