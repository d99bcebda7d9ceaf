package org.vaadin.addons.bambi;

import java.lang.reflect.Field;
import java.util.Collection;

import com.vaadin.data.HasValue;
import com.vaadin.shared.Registration;

/**
 * For a view type annotated with {@link View}, binds each value field of the view (a {@link HasValue})
 * to the field of the same name in the model class: on bind the view shows the model's value and
 * writes its changes back; on unbind it stops writing.
 */
final class ModelFieldWiring implements Wiring
{
	@Override
	public void wire(Object view, Object model, Collection<Binding> bindings)
	{
		View annotation = view.getClass().getAnnotation(View.class);
		if (annotation == null)
		{
			return;
		}
		try
		{
			for (Field viewField : view.getClass().getDeclaredFields())
			{
				if (!HasValue.class.isAssignableFrom(viewField.getType()))
				{
					continue;
				}
				Field modelField;
				try
				{
					modelField = annotation.model().getDeclaredField(viewField.getName());
				}
				catch (NoSuchFieldException e)
				{
					continue;
				}
				viewField.setAccessible(true);
				modelField.setAccessible(true);
				@SuppressWarnings("unchecked")
				HasValue<Object> component = (HasValue<Object>) viewField.get(view);
				bindings.add(new FieldBinding(component, modelField, model));
			}
		}
		catch (ReflectiveOperationException | IllegalArgumentException e)
		{
			throw new BindingException(e);
		}
	}
	
	private static final class FieldBinding implements Binding
	{
		private final HasValue<Object> component;
		private final Field modelField;
		private final Object model;
		private Registration registration;
		
		FieldBinding(HasValue<Object> component, Field modelField, Object model)
		{
			this.component = component;
			this.modelField = modelField;
			this.model = model;
		}
		
		@Override
		public void bind()
		{
			try
			{
				Object value = modelField.get(model);
				component.setValue(value == null ? component.getEmptyValue() : value);
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				throw new BindingException(e);
			}
			registration = component.addValueChangeListener(event -> {
				try
				{
					modelField.set(model, event.getValue());
				}
				catch (IllegalAccessException | IllegalArgumentException e)
				{
					throw new BindingException(e);
				}
			});
		}
		
		@Override
		public void unbind()
		{
			registration.remove();
		}
	}
}
