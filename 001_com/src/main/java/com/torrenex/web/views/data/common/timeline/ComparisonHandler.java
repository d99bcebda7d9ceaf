/*
 * Controls a collapsible comparison row, where a link-style caret button toggles the visibility of
 * a horizontal layout taken from the current navigation bar section. createControls must run
 * before update or setExpanded, since both use the button and the label. Each update rebuilds the
 * section, adopts its new layout and reapplies the stored expanded flag, so the open or closed
 * state survives responsive relayouts. Subclasses react to toggling through onExpandedChanged.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;

public abstract class ComparisonHandler
{
	public static final String COMPARE_BUTTON_ID = "compareButton";
	public static final int WIDTH_THRESHOLD = 370;
	
	private Button button;
	private HorizontalLayout layout;
	private VerticalLayout parentLayout;
	private Label label;
	private boolean expanded = false;

	protected ComparisonHandler(VerticalLayout parentLayout)
	{
		this.parentLayout = parentLayout;
	}

	protected void createControls()
	{
        label = new Label();
		button = new Button();
		button.setId(COMPARE_BUTTON_ID);
		button.setIcon(IconSet.caretDown);
		button.addStyleName(ValoTheme.BUTTON_LINK);
		button.addClickListener((Button.ClickListener & Serializable) event -> toggle());
	}

	public void update(NavigationBar.NavigationBarSection newNavigationBarSection)
	{
		// A section index below 370 gives the compact form. For example, index 300 drops the
		// button caption and labels "Compare ", while 400 shows "Compare" and "Compare with:".
		boolean small = newNavigationBarSection.isBeforeIndex(WIDTH_THRESHOLD);
        button.setCaption(small ? null : "Compare");
        label.setValue(small ? "Compare " : "Compare with:");
		newNavigationBarSection.rebuild();
		layout = newNavigationBarSection.getLayout();
		layout.setVisible(expanded);
	}

	protected VerticalLayout getParentLayout()
	{
		return parentLayout;
	}

	public Button getButton()
	{
		return button;
	}

	public void setButtonEnabled(boolean enabled)
	{
		button.setEnabled(enabled);
	}

	public boolean isLayoutVisible()
	{
		return layout != null && layout.isVisible();
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		if (layout != null)
			layout.setVisible(expanded);
		button.setIcon(expanded ? IconSet.caretUp : IconSet.caretDown);
		onExpandedChanged(expanded);
	}

	protected Label getLabel()
	{
		return label;
	}

	private void toggle()
	{
		setExpanded(! layout.isVisible());
	}

	protected void onExpandedChanged(boolean expanded)
	{
	}
}
