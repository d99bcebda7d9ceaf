package org.vaadin.addons.bambi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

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
	 * Written only if Serializable, so a model that is not still lets the container be written;
	 * such a container cannot be bound again after deserialization.
	 */
	private transient Object model;
	/**
	 * Transient, so it is recreated from view and model after deserialization.
	 */
	private transient ViewBinding binding;
		
	private ViewContainer(T view, Object model)
	{
		binding = new AnnotatedViewBinding(view, model);
		
		this.view = view;
		this.model = model;
		
		setCompositionRoot(view);
		setSizeFull();
	}
	
	public T getViewComponent()
	{
		return view;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(model instanceof Serializable ? model : null);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		model = in.readObject();
		binding = new AnnotatedViewBinding(view, model);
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
