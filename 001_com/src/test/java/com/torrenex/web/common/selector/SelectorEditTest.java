package com.torrenex.web.common.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.torrenex.web.common.selector.actions.ExportAction;
import com.torrenex.web.common.selector.edit.BeanForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The selector panel itself waits for the application class; these tests drive the edit dialog's
 * host and the duplicate action against a selector that records what it is told.
 */
class SelectorEditTest {

	public static class Item extends AbstractXmlBean {
	}

	private final List<String> calls = new ArrayList<>();
	private final List<Object> args = new ArrayList<>();

	@SuppressWarnings("unchecked")
	private Selector<Item> recordingSelector(Item selected) {
		return (Selector<Item>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Selector.class}, (proxy, method, a) -> {
			switch (method.getName()) {
				case "getSelected":
					return Collections.singleton(selected);
				case "getItemName":
					return "item";
				default:
					calls.add(method.getName());
					args.add(a == null ? null : a[0]);
					if (a != null && a.length > 1) {
						args.add(a[1]);
					}
					return null;
			}
		});
	}

	/** OK on a create dialog submits the new bean and then closes; cancel only dismisses it. */
	@Test
	void dialogOkSubmitsAndCancelDismisses() {
		Item bean = new Item();
		BeanForm<Item> host = new BeanForm<>(bean, recordingSelector(null), new SelectorHelp(SelectorAction.CREATE, "Create", null, null));

		host.onOk();
		assertEquals(List.of("onSubmit", "onClose"), calls);
		assertEquals(List.of(bean, SelectorAction.CREATE, bean, SelectorAction.CREATE), args);

		calls.clear();
		host.onCancel();
		assertEquals(List.of("onDismiss"), calls);
	}

	/** A duplicate is a new bean: a copy without the id, so the original stays as it is. */
	@Test
	void duplicateAddsCopyWithoutId() {
		Item original = new Item();
		original.setId(7L);

		new ExportAction<>(recordingSelector(original)).execute();

		assertEquals(List.of("addBean"), calls);
		Item copy = (Item) args.get(0);
		assertNotSame(original, copy);
		assertNull(copy.getId());
		assertSame(7L, original.getId());
	}
}
