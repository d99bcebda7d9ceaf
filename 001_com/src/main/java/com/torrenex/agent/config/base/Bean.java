package com.torrenex.agent.config.base;

/**
 * A configuration bean that reports property changes to its listeners and remembers whether it
 * was modified since the last reset. The id is null until the bean is stored.
 */
public interface Bean {

	Long getId();

	void addBeanChangeListener(BeanChangeListener beanChangeListener);

	void removeBeanChangeListener(BeanChangeListener beanChangeListener);

	boolean isModified();

	void resetModified();

	void modified();
}
