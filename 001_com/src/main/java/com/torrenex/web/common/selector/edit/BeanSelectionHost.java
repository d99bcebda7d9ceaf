package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;

import java.util.Collections;
import java.util.List;

/**
 * Host of a bean edited outside any selector, such as a wizard step list: there are no other
 * beans, and OK and cancel leave the bean to the caller. The help is that of the step list.
 */
public class BeanSelectionHost<T extends Bean> implements SelectionHost<T> {

	private final T bean;
	public BeanSelectionHost(T bean, SelectorHelp help) {
		this.bean = bean;
	}

	@Override
	public T getBean() {
		return bean;
	}

	@Override
	public List<T> getItems() {
		return Collections.singletonList(bean);
	}

	@Override
	public Selector<?> getSelector() {
		return null;
	}

	@Override
	public void onOk() {
	}

	@Override
	public void onCancel() {
	}
}
