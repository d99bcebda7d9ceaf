/*
 * Collects settings for a text column of an Excel export and turns them into a TextColumnConfig.
 * Each with* method stores one value, marks it as set and returns the builder so calls can be
 * chained. build() creates a fresh config and copies over only the values that were marked as set.
 * but() clones the builder, so a shared base setup can be branched into several configs.
 */
package org.vaadin.addons.excelexporter.columnconfigs.builder;

import org.vaadin.addons.excelexporter.columnconfigs.DataTypeEnum;
import org.vaadin.addons.excelexporter.columnconfigs.TextColumnConfig;
import org.vaadin.addons.excelexporter.formatter.ColumnFormatter;

public class TextColumnConfigBuilder implements Cloneable {
    /**
     * Points at the builder that owns it, and every with* method returns it; clone() must repoint
     * it, or chained calls on a copy would return the original.
     */
    protected TextColumnConfigBuilder self;
    
    protected ColumnFormatter customColumnFormatter;
    /**
     * Tells an explicit null apart from a value never given, since build() forwards only flagged
     * values.
     */
    protected boolean customColumnFormatterSet = false;
    public TextColumnConfigBuilder withCustomColumnFormatter(ColumnFormatter customColumnFormatter) {
        this.customColumnFormatter = customColumnFormatter;
        customColumnFormatterSet = true;
        return self;
    }
    
    protected String suffix;
    protected boolean suffixSet = false;
    public TextColumnConfigBuilder withSuffix(String suffix) {
        this.suffix = suffix;
        suffixSet = true;
        return self;
    }
    
    protected String prefix;
    protected boolean prefixSet = false;
    public TextColumnConfigBuilder withPrefix(String prefix) {
        this.prefix = prefix;
        prefixSet = true;
        return self;
    }
    
    protected DataTypeEnum datatype;
    protected boolean datatypeSet = false;
    public TextColumnConfigBuilder withDatatype(DataTypeEnum datatype) {
        this.datatype = datatype;
        datatypeSet = true;
        return self;
    }
    
    protected String property;
    protected boolean propertySet = false;
    public TextColumnConfigBuilder withProperty(String property) {
        this.property = property;
        propertySet = true;
        return self;
    }
    

    public TextColumnConfigBuilder() {
        self = this;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the fields one by one, so the copy shares the formatter
            // reference and the set flags start equal.
            TextColumnConfigBuilder result = (TextColumnConfigBuilder) super.clone();
            // Without this the clone's with* methods would return the source builder.
            result.self = result;
            return result;
        } catch (CloneNotSupportedException e) {
            // Not expected, since this class implements Cloneable.
            throw new InternalError(e.getMessage());
        }
    }
    
    /**
    * Use this method to create a new builder instance with all of the previous fields set as well as any fields 
    * you set afterwards
    */
    public TextColumnConfigBuilder but() {
        return (TextColumnConfigBuilder) clone();
    }
    
    public TextColumnConfig build() {
        TextColumnConfig result = new TextColumnConfig();
        
        // Values never set are skipped, so the config keeps its own defaults for them.
        if (customColumnFormatterSet)
            result.setCustomColumnFormatter(customColumnFormatter);
        if (suffixSet)
            result.setSuffix(suffix);
        if (prefixSet)
            result.setPrefix(prefix);
        if (datatypeSet)
            result.setDatatype(datatype);
        if (propertySet)
            result.setProperty(property);
        
        return result;
    }
}
