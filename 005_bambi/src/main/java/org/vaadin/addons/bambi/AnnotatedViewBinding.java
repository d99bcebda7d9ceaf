package org.vaadin.addons.bambi;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a view to its model through the bindings that the package's wirings create between them;
 * a reflective failure of a wiring or binding surfaces as BindingException.
 */
final class AnnotatedViewBinding implements ViewBinding
{
	private static final Wiring[] WIRINGS = { new ModelFieldWiring() };
	
	private final Object view;
	private final Object model;
	private final List<Binding> bindings = new ArrayList<>();
	
	AnnotatedViewBinding(Object view, Object model)
	{
		this.view = view;
		this.model = model;
	}
	
	@Override
	public void bind()
	{
		for (Wiring wiring : WIRINGS)
		{
			wiring.wire(view, model, bindings);
		}
		for (Binding binding : bindings)
		{
			binding.bind();
		}
	}
	
	@Override
	public void unbind()
	{
		for (Binding binding : bindings)
		{
			binding.unbind();
		}
		bindings.clear();
	}
}
