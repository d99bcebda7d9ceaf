package org.vaadin.addons.excelexporter.formatter;

/**
 * A column's own formatter, set on a column config in place of the default formatting.
 */
public interface ColumnFormatter {
}
