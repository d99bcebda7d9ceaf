package com.torrenex.agent.base.flags.instrumented;

/**
 * Implemented by the wrapper classes the agent generates around application objects (listeners,
 * handlers, tasks): the wrapped delegate, the wrapper kind and the probe data attached to it.
 */
public interface InstrumentedObject {

    Object __ejt_getDelegate();

    int __ejt_getType();

    Object __ejt_getData();

    void __ejt_setData(Object data);

    Object __ejt_getData2();

    void __ejt_setData2(Object data);

    Object __ejt_getPayload();

    void __ejt_setPayload(Object payload);
}
