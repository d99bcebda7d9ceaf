package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.shared.proxy.ListenerFactory;

/**
 * Support class that stores the {@link ListenerFactory} used for wrappers.
 * 
 */
public abstract class WrapperSupport extends ReflectionHolderBase {
	
	/**
	 * Set through setWrapperFactory; stays null until then, so callers must handle a null result
	 * from getWrapperFactory.
	 */
	private ListenerFactory wrapperFactory;
	
	/**
	 * @return the class name of the wrapper
	 */
	abstract public String getWrapperClassName();
	
	/**
	 * @return the reflection holder as a MongoAsyncRecorder.OperationAccessor
	 */
	public MongoAsyncRecorder.OperationAccessor getAsyncReflectionHolder() {
		// Unchecked cast; it fails with ClassCastException unless the stored holder implements
		// OperationAccessor.
		return (MongoAsyncRecorder.OperationAccessor) getReflectionHolder();
	}
	
	/**
	 * @return wrapperFactory
	 */
	public ListenerFactory getWrapperFactory() {
		return wrapperFactory;
	}
	public void setWrapperFactory(ListenerFactory factory) {
		wrapperFactory = factory;
	}
}
