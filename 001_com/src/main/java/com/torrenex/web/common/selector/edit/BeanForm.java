package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;

import java.util.List;

/**
 * Host of a bean edited for a selector: OK submits the bean to the selector and closes the
 * editor, cancel dismisses it.
 */
public class BeanForm<T extends Bean> implements SelectionHost<T> {

	private final T bean;
	private final Selector<T> selector;
	private final SelectorHelp help;

	public BeanForm(T bean, Selector<T> selector, SelectorHelp help) {
		this.bean = bean;
		this.selector = selector;
		this.help = help;
	}

	@Override
	public T getBean() {
		return bean;
	}

	@Override
	public List<T> getItems() {
		return selector.getBeanList();
	}

	@Override
	public Selector<T> getSelector() {
		return selector;
	}

	@Override
	public void onOk() {
		selector.onSubmit(bean, help.getAction());
		selector.onClose(bean, help.getAction());
	}

	@Override
	public void onCancel() {
		selector.onDismiss(bean, help.getAction());
	}
}
