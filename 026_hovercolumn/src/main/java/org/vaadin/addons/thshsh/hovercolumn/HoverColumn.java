/*
 * Registers two stylesheets, one for the page and one themed into vaadin-grid, whenever this
 * component class is used, and exposes two CSS class names.
 */
package org.vaadin.addons.thshsh.hovercolumn;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.CssImport;

@CssImport.Container(value = {
        @CssImport("show-on-hover-column.css"),
        @CssImport(value = "show-on-hover-column-vaadin-grid.css", themeFor = "vaadin-grid")
})
public class HoverColumn extends Component {
    // These constants carry no behavior; only the imported stylesheets can give them effect.
    public static final String HOVER_COLUMN_CLASS = "show-on-hover";
    public static final String HOVER_COLUMN_EXCLUDE_CLASS = "show-on-hover-exclude";
}
