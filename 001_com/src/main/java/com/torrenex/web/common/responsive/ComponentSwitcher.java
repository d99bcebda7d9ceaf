/*
 * Responsive switcher that fills a single-component container with a component built for the
 * current SMALL or LARGE size; the container itself is the watched component.
 */
package com.torrenex.web.common.responsive;

import com.vaadin.ui.Component;
import com.vaadin.ui.SingleComponentContainer;

import org.jetbrains.annotations.NotNull;

public class ComponentSwitcher extends ResponsiveLayoutSwitcher {

	private SingleComponentContainer container;
	private ComponentFactory factory;

	public ComponentSwitcher(@NotNull Orientation orientation, int threshold, SingleComponentContainer container, ComponentFactory factory) {
		super(container, orientation, threshold);
		this.container = container;
		this.factory = factory;
		initialize();
	}

	@Override
	public void performAction(ViewSize size) {
		// A fresh component is built on every size change and replaces the previous content.
		container.setContent(factory.createComponent(size));
	}

	@FunctionalInterface
	public interface ComponentFactory {

		public Component createComponent(ViewSize size);

	}

}
