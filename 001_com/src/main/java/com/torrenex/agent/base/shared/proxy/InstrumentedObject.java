package com.torrenex.agent.base.shared.proxy;

/**
 * Implemented by the wrappers that {@link ProxyClassFactory} generates at run time. A wrapper
 * forwards every call to its delegate and carries up to three values for the probes (data, a
 * second data value and a payload) plus the int type it was created with.
 */
public interface InstrumentedObject {

	Object __ejt_getDelegate();

	Object __ejt_getData();

	void __ejt_setData(Object data);

	Object __ejt_getData2();

	void __ejt_setData2(Object data2);

	Object __ejt_getPayload();

	void __ejt_setPayload(Object payload);

	int __ejt_getType();
}
