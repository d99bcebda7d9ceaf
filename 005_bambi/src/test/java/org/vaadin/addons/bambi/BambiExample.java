package org.vaadin.addons.bambi;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * Example: a view bound to its model while it is attached to a UI.
 */
public class BambiExample
{
	public static class Person
	{
		String name = "Bob";
	}
	
	@View(model = Person.class)
	public static class PersonView extends VerticalLayout
	{
		private static final long serialVersionUID = 1L;
		
		final TextField name = new TextField("Name");
		
		public PersonView()
		{
			addComponent(name);
		}
	}
	
	public static void main(String[] args)
	{
		Person person = new Person();
		PersonView view = new PersonView();
		UI ui = headlessUI();
		
		ui.setContent(ViewContainer.create(view, person));
		System.out.println("attached: field shows " + view.name.getValue());
		view.name.setValue("Alice");
		System.out.println("field set to Alice: model name is " + person.name);
		
		ui.setContent(null);
		view.name.setValue("Carol");
		System.out.println("detached, field set to Carol: model name stays " + person.name);
	}
	
	/**
	 * A UI in a session without a servlet, locked by this thread, so components can attach.
	 */
	static UI headlessUI()
	{
		ReentrantLock lock = new ReentrantLock();
		lock.lock();
		VaadinSession session = new VaadinSession(null)
		{
			private static final long serialVersionUID = 1L;
			private int connectorIds;
			
			@Override
			public Lock getLockInstance()
			{
				return lock;
			}
			
			@Override
			public String createConnectorId(ClientConnector connector)
			{
				return String.valueOf(++connectorIds);
			}
		};
		UI ui = new UI()
		{
			private static final long serialVersionUID = 1L;
			
			@Override
			protected void init(VaadinRequest request)
			{
			}
		};
		ui.setSession(session);
		return ui;
	}
}
