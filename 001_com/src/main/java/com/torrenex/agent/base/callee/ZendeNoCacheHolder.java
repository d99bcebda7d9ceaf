package com.torrenex.agent.base.callee;

import com.zendeno.obfuscation.KeepAll;

/**
 * Interface to store a cached value on an object.
 */
@KeepAll
public interface ZendeNoCacheHolder {

    Object __ejt_transient_cache();

    void __ejt_transient_cache(Object cache);
}
