package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Factories for selection hosts.
 */
public final class SelectionHosts {

	private SelectionHosts() {
	}

	/**
	 * A host over the beans that the mapper makes of the beans of the given host; OK and cancel go
	 * to the given host.
	 */
	public static <T extends Bean, U extends Bean> SelectionHost<U> mapped(SelectionHost<T> host, Function<T, ? extends U> mapper) {
		return new SelectionHost<U>() {
			@Override
			public U getBean() {
				return mapper.apply(host.getBean());
			}

			@Override
			public List<U> getItems() {
				List<U> items = new ArrayList<>();
				for (T t : host.getItems()) {
					items.add(mapper.apply(t));
				}
				return items;
			}

			@Override
			public Selector<?> getSelector() {
				return host.getSelector();
			}

			@Override
			public void onOk() {
				host.onOk();
			}

			@Override
			public void onCancel() {
				host.onCancel();
			}
		};
	}
}
