/*
 * Full-width bar whose content is rebuilt whenever the responsive updater picks a section index:
 * all components are removed, and a fresh NavigationBarSection for that index goes to addSection.
 * Subclasses declare the indexes in addSectionIndexes and fill each section in addSection. A
 * section holds a current horizontal layout that components are added to. rebuild and appendLayout
 * start a new layout in the bar, and shrink and expand change its width unless fixWidth was
 * called.
 */
package com.torrenex.web.views.data.common.timeline;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.responsive.ResponsiveUpdater;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class NavigationBar extends CompactLayout implements NavigationBarComponent
{
	protected void init()
	{
		addStyleName(NAVIGATION_BAR_STYLE); 
		setWidthFull();
		configure();
		List<Integer> sectionIndexes = new ArrayList<>();
		addSectionIndexes(sectionIndexes);
		new ResponsiveUpdater(this, sectionIndexes, index -> {
			removeAllComponents();
			addSection(new NavigationBarSection(index));
		});
	}

	protected void addSectionIndexes(List<Integer> sectionIndexes)
	{
	}

	protected void configure()
	{
	}

	protected abstract void addSection(NavigationBarSection navigationBarSection);

	public class NavigationBarSection
	{
		private HorizontalLayout layout;
		private int index;
        private boolean fixedWidth;

		protected NavigationBarSection(int index)
		{
			this.index = index;
			rebuild();
		}

		public HorizontalLayout getLayout()
		{
			return layout;
		}

		public void remove()
		{
			Spacer.addHorizontalSpacer(layout);
		}

		public void rebuild()
		{
			// On the first build the layout is null and not in the bar, so the index is -1 and the
			// new layout goes in at position 0. Later calls insert the new layout right after the
			// old one, which stays in place.
			int index = getComponentIndex(layout);
			boolean empty = layout == null;
			layout = newLayout();
			NavigationBar.this.addComponent(layout, index + 1);
			// Only layouts after the first one get the top margin.
			if (!empty)
				applyMargin(layout);
		}

		public void appendLayout()
		{
			// The finished layout gets the top margin, and the new layout is inserted before the
			// bar's last component.
			applyMargin(layout);
			layout = newLayout();
			NavigationBar.this.addComponent(layout, getComponentCount() - 1);
		}

		public void shrink()
		{
			if (!fixedWidth)
			    layout.setWidthUndefined();
		}

		public void expand()
		{
			if (!fixedWidth)
			    layout.setWidthFull();
		}
		
		public boolean isBeforeIndex(int i)
		{
			return this.index < i;
		}
		
		public void addComponentTo(Component component)
		{
			UiUtils.addCentered(component, layout);
		}
		
		public void addLabel(Label label)
		{
			UiUtils.addCenteredLabel(label, layout);
		}
		
		public void addComponent(Component component)
		{
			layout.addComponent(component);
		}
		
		public void addAligned(Component component, Alignment alignment)
		{
			layout.addComponent(component);
			layout.setComponentAlignment(component, alignment);
			layout.setExpandRatio(component, 1);
		}

		@NotNull
		private HorizontalLayout newLayout()
		{
		    fixedWidth = false;
			HorizontalLayout layout = new HorizontalLayout();
			layout.addStyleName("small-margin");
			layout.setWidthFull();
			// The first layout of a section is full width; later ones start with an undefined
			// width.
			if (this.layout == null)
			    layout.setWidthFull();
			else
			    layout.setWidthUndefined();
			return layout;
		}

		private void applyMargin(@NotNull HorizontalLayout layout)
		{
            layout.setMargin(UiUtils.TOP_MARGIN);
		}

        public void fixWidth()
        {
            fixedWidth = true;
        }
	}
}
