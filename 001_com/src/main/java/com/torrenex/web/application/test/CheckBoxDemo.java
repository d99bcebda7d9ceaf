/*
 * Standalone UI using the valo theme that shows an enabled check box above a disabled one in a
 * vertical layout, for inspecting how the disabled state is styled.
 */
package com.torrenex.web.application.test;

import com.vaadin.annotations.Theme;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

@Theme("valo")
public class CheckBoxDemo extends UI {

	@Override
	protected void init(VaadinRequest request) {
		VerticalLayout layout = new VerticalLayout();
		layout.addComponent(new CheckBox("This is an enabled check box"));
		CheckBox checkBox = new CheckBox("The is a disabled check box, but the disabled opacity is not set");
		checkBox.setEnabled(false);
		layout.addComponent(checkBox);
		setContent(layout);
	}

}
