package org.vaadin.addons.excelexporter.columnconfigs;

import org.vaadin.addons.excelexporter.formatter.ColumnFormatter;

/**
 * Export settings of one text column; a field that is never set keeps its default here.
 */
public class TextColumnConfig {

    private ColumnFormatter customColumnFormatter;
    private String suffix;
    private String prefix;
    private DataTypeEnum datatype = DataTypeEnum.TEXT;
    private String property;

    public ColumnFormatter getCustomColumnFormatter() {
        return customColumnFormatter;
    }

    public void setCustomColumnFormatter(ColumnFormatter customColumnFormatter) {
        this.customColumnFormatter = customColumnFormatter;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public DataTypeEnum getDatatype() {
        return datatype;
    }

    public void setDatatype(DataTypeEnum datatype) {
        this.datatype = datatype;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
