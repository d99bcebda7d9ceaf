package org.vaadin.addons.bambi;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;

public final class ViewContainer<T extends ComponentContainer> extends CustomComponent
{
	private static final long serialVersionUID = 1L;
	
	public static <T extends ComponentContainer> ViewContainer<T> create(T view, Object model)
	{
		return new ViewContainer<>(view, model);
	}
	
	private final T view;
	/**
	 * Transient, so it is null after deserialization and attach would then throw.
	 */
	private final transient ViewBinding binding;
		
	private ViewContainer(T view, Object model)
	{
		binding = new AnnotatedViewBinding(view, model);
		
		this.view = view;
		
		setCompositionRoot(view);
		setSizeFull();
	}
	
	public T getViewComponent()
	{
		return view;
	}
	
	@Override
	public void attach()
	{
		super.attach();
		
		// Bound only after super.attach so the view is attached before wiring.
		binding.bind();
	}
	
	@Override
	public void detach()
	{
		// Unbound before super.detach, the reverse of attach order.
		binding.unbind();
			
		super.detach();
	}
}
