/*
 * Undefined-size vertical layout without spacing, offering subclasses margin-free vertical
 * sections.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.ui.VerticalLayout;

public abstract class SectionLayout extends VerticalLayout {
    public SectionLayout() {
        setSizeUndefined();
        setSpacing(false);
    }

    /**
     * Only builds the section; the caller adds it. polished adds a bottom separator style.
     */
    protected VerticalLayout createSection(boolean polished) {
        VerticalLayout section = new VerticalLayout();
        section.setMargin(false);
        if (polished) {
            section.setStyleName("with-bottom-separator");
        }
        return section;
    }
}
