/*
 * Single no-argument callback that AbstractBean invokes on each registered listener.
 */
package com.torrenex.agent.config.base;

public interface BeanChangeListener {

	void beanChanged();
}
