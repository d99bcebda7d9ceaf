package org.vaadin.addons.bambi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.vaadin.addons.bambi.BambiExample.Person;
import org.vaadin.addons.bambi.BambiExample.PersonView;

import com.vaadin.ui.UI;

class ViewContainerTest
{
	@Test
	void bindsOnAttachAndUnbindsOnDetach()
	{
		Person person = new Person();
		PersonView view = new PersonView();
		UI ui = BambiExample.headlessUI();
		
		ui.setContent(ViewContainer.create(view, person));
		assertEquals("Bob", view.name.getValue());
		view.name.setValue("Alice");
		assertEquals("Alice", person.name);
		
		ui.setContent(null);
		view.name.setValue("Carol");
		assertEquals("Alice", person.name);
	}
}
