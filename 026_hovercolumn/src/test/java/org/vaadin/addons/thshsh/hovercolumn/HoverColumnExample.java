package org.vaadin.addons.thshsh.hovercolumn;

import com.vaadin.flow.component.dependency.CssImport;

/** The stylesheets HoverColumn loads, found where its annotations point, and the names cells take. */
public class HoverColumnExample {

    public static void main(String[] args) {
        for (CssImport css : HoverColumn.class.getAnnotation(CssImport.Container.class).value()) {
            System.out.println(css.value() + (css.themeFor().isEmpty() ? "" : " (for " + css.themeFor() + ")")
                    + " -> " + HoverColumn.class.getResource("/META-INF/resources/frontend/" + css.value()));
        }
        System.out.println("hidden until row hover: column.setClassNameGenerator(item -> \""
                + HoverColumn.HOVER_COLUMN_CLASS + "\")");
        System.out.println("always shown: cells or components with \"" + HoverColumn.HOVER_COLUMN_EXCLUDE_CLASS + "\"");
    }
}
