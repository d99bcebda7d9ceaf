package org.vaadin.addons.excelexporter.columnconfigs.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.vaadin.addons.excelexporter.columnconfigs.DataTypeEnum;
import org.vaadin.addons.excelexporter.columnconfigs.TextColumnConfig;

class TextColumnConfigBuilderTest {

    @Test
    void unsetFieldsKeepDefaultsAndButCopyLeavesOriginal() {
        TextColumnConfigBuilder base = new TextColumnConfigBuilder().withPrefix("€");
        TextColumnConfig copied = base.but().withDatatype(null).withSuffix("x").build();
        TextColumnConfig original = base.build();

        assertEquals(DataTypeEnum.TEXT, original.getDatatype());
        assertNull(original.getSuffix());
        assertEquals("€", original.getPrefix());
        assertNull(copied.getDatatype());
        assertEquals("x", copied.getSuffix());
        assertEquals("€", copied.getPrefix());
    }
}
