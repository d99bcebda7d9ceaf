package org.vaadin.addons.excelexporter.columnconfigs;

/**
 * The data type of a column's cells.
 */
public enum DataTypeEnum {
    TEXT
}
