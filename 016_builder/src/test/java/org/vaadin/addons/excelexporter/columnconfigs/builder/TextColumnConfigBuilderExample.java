package org.vaadin.addons.excelexporter.columnconfigs.builder;

import org.vaadin.addons.excelexporter.columnconfigs.TextColumnConfig;
import org.vaadin.addons.excelexporter.formatter.ColumnFormatter;

/**
 * Example: a base builder, a but() copy with more fields set, and the configs both build.
 */
public class TextColumnConfigBuilderExample {

    public static void main(String[] args) {
        ColumnFormatter formatter = new ColumnFormatter() {
        };
        TextColumnConfigBuilder base = new TextColumnConfigBuilder()
                .withProperty("price")
                .withPrefix("€ ")
                .withCustomColumnFormatter(formatter);
        TextColumnConfigBuilder copy = base.but()
                .withSuffix(" incl. VAT")
                .withDatatype(null);

        print("base", base.build());
        print("copy", copy.build());
        System.out.println("copy shares the formatter: " + (copy.build().getCustomColumnFormatter() == formatter));
    }

    private static void print(String name, TextColumnConfig config) {
        System.out.println(name + ": property=" + config.getProperty() + ", prefix='" + config.getPrefix()
                + "', suffix='" + config.getSuffix() + "', datatype=" + config.getDatatype());
    }
}
